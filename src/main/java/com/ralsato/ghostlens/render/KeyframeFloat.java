/*
 * Tracks a float input and maps it to an output, value2, by linear interpolation between keyframes
 * that each pair an input position with an output value. The constructor seeds one keyframe at
 * input 0. addKeyframe stores the given output at the inherited current input. The overridden
 * setValueIfChanged recomputes value2 from the keyframes around a changed input, and reset sets
 * the input back through the parent's setter and rebuilds the map from the initial value alone.
 */
package com.ralsato.ghostlens.render;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public final class KeyframeFloat extends ChangeTrackedFloat {
    /**
     * Interpolated output. Only the constructor, addKeyframe and a setValueIfChanged call that
     * finds a floor keyframe change it.
     */
    float value2;
    private float initialValue;
    private NavigableMap<Float, Float> keyframes;

    public KeyframeFloat(Float value) {
        this.value2 = value;
        initialValue = value;
        // Keys are input positions kept in sorted order. The comparator decides both order and
        // equality, so a keyframe whose key compares equal to an existing one replaces it.
        keyframes = new TreeMap<>(new ToleranceComparator());
        keyframes.put(0f, value);
    }

    public void reset() {
        // Calls the parent's setter directly, so the reset does not interpolate against keyframes
        // that are about to be discarded.
        super.setValueIfChanged(0);
        keyframes = new TreeMap<>(new ToleranceComparator());
        addKeyframe(initialValue);
    }

    public void addKeyframe(float value) {
        this.value2 = value;
        // The key is the inherited input value, so callers position the input first and then call
        // this to pin the output there.
        keyframes.put(this.value, value);
    }

    @Override
    public boolean setValueIfChanged(float newValue) {
        boolean result = false;
        if (super.setValueIfChanged(newValue)) {
            // No floor means the new input lies below every key. Then value2 keeps its old value
            // and false is returned, even though the parent accepted the change.
            Map.Entry<Float, Float> floor = keyframes.floorEntry(newValue);
            if (floor != null) {
                Map.Entry<Float, Float> ceiling = keyframes.ceilingEntry(newValue);
                // Equal entries mean the input sits exactly on a keyframe, and a null ceiling
                // means it lies past the last key. Both cases take the floor output.
                if (ceiling != null && !floor.equals(ceiling)) {
                    float maxValue = ceiling.getValue();
                    float minValue = floor.getValue();
                    float range = ceiling.getKey() - floor.getKey();
                    float offset = newValue - floor.getKey();
                    // Example: keyframes 0→10 and 2→30 with input 0.5 give range 2, offset 0.5 and
                    // delta 20 × 0.25 = 5, so value2 becomes 15.
                    float delta = (maxValue - minValue) * (offset / range);
                    value2 = floor.getValue() + delta;
                } else {
                    value2 = floor.getValue();
                }
                result = true;
            }
        }
        return result;
    }
}
