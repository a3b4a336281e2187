package com.ralsato.ghostlens.gl;

import java.util.ArrayList;
import java.util.List;

/**
 * Animates a sprite over scene time: each edit (move, scale, rotate, alpha) is stored as a
 * keyframe at the current time, and update(time) places the sprite between the keyframes around
 * that time.
 */
public class FilterItem {
    /**
     * Indices into a keyframe; index 0 is its time.
     */
    private static final int X = 1, Y = 2, SCALE_X = 3, SCALE_Y = 4, ANGLE = 5, ALPHA = 6;

    public final FilterParams sprite;
    /** The current scene time, on its owner's clock (µs for clips, ms for ghosts). */
    public float time;
    /** Keyframes {time, x, y, scaleX, scaleY, angle, alpha}, in time order. */
    private final List<float[]> keys = new ArrayList<>();
    private final float[] base;

    public FilterItem(FilterParams sprite) {
        this.sprite = sprite;
        // time is still 0 here, so base holds the state at construction, which reset restores.
        this.base = capture();
    }

    private float[] capture() {
        return new float[]{time, sprite.translateX, sprite.translateY, sprite.scaleX, sprite.scaleY,
                sprite.angle, sprite.color[3]};
    }

    /** The keyframe at the current time, made from the sprite's current state if missing. */
    private float[] keyAtTime() {
        int i = 0;
        // Finds the first key at or after time. Inserting there keeps the list sorted, and only an
        // exactly equal time reuses a key.
        while (i < keys.size() && keys.get(i)[0] < time) {
            i++;
        }
        if (i < keys.size() && keys.get(i)[0] == time) {
            return keys.get(i);
        }
        // A new key copies what the sprite shows now, which may be interpolated, so an edit starts
        // from the visible state.
        float[] key = capture();
        keys.add(i, key);
        return key;
    }

    private void place(float[] k) {
        sprite.setPosition(k[X], k[Y], sprite.z);
        sprite.scale(k[SCALE_X], k[SCALE_Y]);
        sprite.setRotation(k[ANGLE]);
        sprite.color[3] = k[ALPHA];
        sprite.apply();
    }

    public void translate(float dx, float dy) {
        float[] k = keyAtTime();
        // Adds to the key's stored position, then places the sprite from the key.
        k[X] += dx;
        k[Y] += dy;
        place(k);
    }

    public void scale(float x, float y) {
        float[] k = keyAtTime();
        k[SCALE_X] *= x;
        k[SCALE_Y] *= y;
        place(k);
    }

    public void rotate(float degrees) {
        float[] k = keyAtTime();
        k[ANGLE] += degrees;
        place(k);
    }

    public void setAlpha(float alpha) {
        float[] k = keyAtTime();
        k[ALPHA] = alpha;
        place(k);
    }

    /** Moves to a time and places the sprite there; false when there is nothing animated. */
    public boolean update(float time) {
        // time is stored even with no keys, so the next edit creates its key at this time.
        this.time = time;
        if (keys.isEmpty()) {
            return false;
        }
        int i = 0;
        while (i < keys.size() && keys.get(i)[0] <= time) {
            i++;
        }
        // Before the first key or after the last, the nearest key is held.
        if (i == 0 || i == keys.size()) {
            place(keys.get(i == 0 ? 0 : i - 1).clone());
        } else {
            float[] a = keys.get(i - 1);
            float[] b = keys.get(i);
            // Keys always have distinct times, so the divisor is never zero. With keys at 0 and
            // 1000 and time 250, f = 0.25, and x moving from 0 to 100 gives 25.
            float f = (time - a[0]) / (b[0] - a[0]);
            float[] k = new float[a.length];
            for (int j = 0; j < k.length; j++) {
                k[j] = a[j] + (b[j] - a[j]) * f;
            }
            place(k);
        }
        return true;
    }

    /** Drops every keyframe and puts the sprite back where it started. */
    public void reset() {
        keys.clear();
        place(base.clone());
    }
}
