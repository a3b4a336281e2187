package com.ralsato.ghostlens.render;

import java.util.Comparator;

/**
 * A float whose changes can be tracked. A change is any value that is not exactly equal to the current one
 */
public abstract class ChangeTrackedFloat {
    /**
     * the current value
     */
    protected float value = 0.0f;

    /**
     * Returns true only when the stored value was replaced. Exact float comparison means NaN never
     * matches itself, so setting NaN always reports a change.
     */
    public boolean setValueIfChanged(float value2) {
        if (this.value == value2) {
            return false;
        }

        this.value = value2;
        return true;
    }

    public static final class ToleranceComparator implements Comparator {
        @Override
        public final int compare(Object obj, Object obj2) {
            Float first = (Float) obj;
            Float second = (Float) obj2;
            // Values within 200 of each other compare equal, e.g. 100 and 250 give 0, 100 and 301
            // give -1.
            return (first.floatValue() + 200.0F < second.floatValue() ? -1 : (first.floatValue() > second.floatValue() + 200.0F ? 1 : 0));
        }
    }
}
