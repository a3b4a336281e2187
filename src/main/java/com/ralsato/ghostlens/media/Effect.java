/*
 * Catalogues the effects, each with a frame-source category, icon, minimum memory tier and
 * variant, and exposes them by index. A static block reads total device memory once at class load,
 * ranks it as tier 3, 4 or 5, and builds the fixed effect array, whose order defines every index.
 * getAllEffects and getEffect see the whole array. getAvailableEffects and getAvailableEffect see
 * only entries whose minimum tier is at most the device tier, and they rescan the array on each
 * call. Both lists are handed out through the EffectSource interface.
 */
package com.ralsato.ghostlens.media;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Build.VERSION_CODES;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.R;

public final class Effect {
    /**
     * Only ever 3, 4 or 5, and fixed once the class is loaded.
     */
    private static final int memoryTier;
    private static final Effect[] effects;

    static {
        // Effects whose minimum tier exceeds the device's tier are hidden from the available list.
        ActivityManager systemService = (ActivityManager) BaseApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        systemService.getMemoryInfo(memoryInfo);
        long memoryBytes = memoryInfo.totalMem;
        // 2147483648 bytes is 2 GiB and 1610612736 is 1.5 GiB, and a tier needs both its memory
        // and its SDK check to pass. For example, 3 GiB on Lollipop fails the N check and gets 4,
        // while 1 GiB on any version gets 3.
        memoryTier = memoryBytes >= 2147483648L && Build.VERSION.SDK_INT >= VERSION_CODES.N ?
                5 :
                memoryBytes >= 1610612736L && Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP ?
                        4 :
                        3;
        // Position in this array is the effect index, so inserting or reordering entries changes
        // which effect a stored index means. Entries with a minimum tier above 5 (6, 7, 9, 10)
        // never pass the memory filter and appear only through getAllEffects and getEffect. Tiers
        // 1 to 3 pass on every device.
        effects = new Effect[]{new Effect("Overlap01", FrameSourceType.OVERLAP, R.drawable.vec_split_00, 1, 0),
                new Effect("Overlap02", FrameSourceType.OVERLAP, R.drawable.vec_ghost_00, 2, 0),
                new Effect("Overlap03", FrameSourceType.OVERLAP, R.drawable.vec_ghost_01, 3, 1),
                new Effect("Split01", FrameSourceType.SPLIT, R.drawable.vec_split_01, 2, 0),
                new Effect("Split02", FrameSourceType.SPLIT, R.drawable.vec_split_02, 3, 0),
                new Effect("Split03", FrameSourceType.SPLIT, R.drawable.vec_split_03, 4, 0),
                new Effect("Split04", FrameSourceType.SPLIT, R.drawable.vec_split_04, 2, 0),
                new Effect("Split05", FrameSourceType.SPLIT, R.drawable.vec_split_05, 3, 0),
                new Effect("Split06", FrameSourceType.SPLIT, R.drawable.vec_split_06, 4, 0),
                new Effect("Shape01", FrameSourceType.SHAPE, R.drawable.vec_shape_01, 2, 0), new Effect("Shape02",
                FrameSourceType.SHAPE, R.drawable.vec_shape_02, 2, 1), new Effect("Shape03", FrameSourceType.SHAPE, R.drawable
                .vec_shape_03, 2, 1), new Effect("Shape04", FrameSourceType.SHAPE, R.drawable.vec_shape_04, 2, 1), new
                Effect("Shape05", FrameSourceType.SHAPE, R.drawable.vec_shape_05, 2), new Effect("Shape06",
                FrameSourceType.SHAPE, R.drawable.vec_shape_06, 2), new Effect("Shape07", FrameSourceType.SHAPE, R.drawable
                .vec_shape_07, 2), new Effect("Shape08", FrameSourceType.SHAPE, R.drawable.vec_shape_08, 2), new Effect
                ("Shape09", FrameSourceType.SHAPE, R.drawable.vec_shape_09, 2), new Effect("Shape10", FrameSourceType.SHAPE, R
                .drawable.vec_shape_10, 2), new Effect("Split07", FrameSourceType.SPLIT, R.drawable.vec_split_07, 3, 0),
                new Effect("Split08", FrameSourceType.SPLIT, R.drawable.vec_split_08, 3, 0), new Effect("Split24",
                FrameSourceType.SPLIT, R.drawable.vec_split_24, 3, 1), new Effect("Split25", FrameSourceType.SPLIT, R.drawable
                .vec_split_25, 3, 1), new Effect("Split09", FrameSourceType.SPLIT, R.drawable.vec_split_09, 4, 0), new
                Effect("Split10", FrameSourceType.SPLIT, R.drawable.vec_split_10, 5, 0), new Effect("Split11",
                FrameSourceType.SPLIT, R.drawable.vec_split_11, 4, 0), new Effect("Split12", FrameSourceType.SPLIT, R.drawable
                .vec_split_12, 5), new Effect("Split13", FrameSourceType.SPLIT, R.drawable.vec_split_13, 6), new Effect
                ("Split14", FrameSourceType.SPLIT, R.drawable.vec_split_14, 5), new Effect("Split15", FrameSourceType.SPLIT, R
                .drawable.vec_split_15, 5), new Effect("Split16", FrameSourceType.SPLIT, R.drawable.vec_split_16, 5), new
                Effect("Split17", FrameSourceType.SPLIT, R.drawable.vec_split_17, 6), new Effect("Split18",
                FrameSourceType.SPLIT, R.drawable.vec_split_18, 4), new Effect("Split19", FrameSourceType.SPLIT, R.drawable
                .vec_split_19, 5), new Effect("Split20", FrameSourceType.SPLIT, R.drawable.vec_split_20, 7), new Effect
                ("Split21", FrameSourceType.SPLIT, R.drawable.vec_split_21, 5), new Effect("Split22", FrameSourceType.SPLIT, R
                .drawable.vec_split_22, 7), new Effect("Split23", FrameSourceType.SPLIT, R.drawable.vec_split_23, 9), new
                Effect("Split26", FrameSourceType.SPLIT, R.drawable.vec_split_26, 5), new Effect("Split27",
                FrameSourceType.SPLIT, R.drawable.vec_split_27, 4), new Effect("Split28", FrameSourceType.SPLIT, R.drawable
                .vec_split_28, 4), new Effect("Split29", FrameSourceType.SPLIT, R.drawable.vec_split_29, 5), new Effect
                ("Split30", FrameSourceType.SPLIT, R.drawable.vec_split_30, 4), new Effect("Split31", FrameSourceType.SPLIT, R
                .drawable.vec_split_31, 4), new Effect("Split32", FrameSourceType.SPLIT, R.drawable.vec_split_32, 5), new
                Effect("Split33", FrameSourceType.SPLIT, R.drawable.vec_split_33, 5), new Effect("Split34",
                FrameSourceType.SPLIT, R.drawable.vec_split_34, 4), new Effect("Split35", FrameSourceType.SPLIT, R.drawable
                .vec_split_35, 5), new Effect("Split36", FrameSourceType.SPLIT, R.drawable.vec_split_36, 7), new Effect
                ("Split37", FrameSourceType.SPLIT, R.drawable.vec_split_37, 5), new Effect("Split38", FrameSourceType.SPLIT, R
                .drawable.vec_split_38, 7), new Effect("Split39", FrameSourceType.SPLIT, R.drawable.vec_split_39, 4), new
                Effect("Split40", FrameSourceType.SPLIT, R.drawable.vec_split_40, 4), new Effect("Split41",
                FrameSourceType.SPLIT, R.drawable.vec_split_41, 5), new Effect("Split42", FrameSourceType.SPLIT, R.drawable
                .vec_split_42, 5), new Effect("Split43", FrameSourceType.SPLIT, R.drawable.vec_split_43, 5), new Effect
                ("Split44", FrameSourceType.SPLIT, R.drawable.vec_split_44, 5), new Effect("Split45", FrameSourceType.SPLIT, R
                .drawable.vec_split_45, 6), new Effect("Split46", FrameSourceType.SPLIT, R.drawable.vec_split_46, 6), new
                Effect("Split47", FrameSourceType.SPLIT, R.drawable.vec_split_47, 6), new Effect("Split48",
                FrameSourceType.SPLIT, R.drawable.vec_split_48, 10)};
    }

    public final String name;
    /**
     * Holds a FrameSourceType constant.
     */
    public final int category;
    public final int drawableRes;
    /**
     * Set to 2 by the four-argument constructor; the five-argument entries above pass 0 or 1.
     */
    public final int variant;
    /**
     * The effect is available only when this is less than or equal to memoryTier.
     */
    private final int minTier;

    private Effect(String name, int category, int iconRes, int tier, int variant) {
        this.variant = variant;
        this.name = name;
        this.category = category;
        this.drawableRes = iconRes;
        this.minTier = tier;
    }

    private Effect(String name, int category, int iconRes, int tier) {
        this(name, category, iconRes, tier, 2);
    }

    /**
     * The returned source reads the static array directly, and get returns null for indices
     * outside 0 to size() - 1.
     */
    public static EffectSource getAllEffects() {
        return new EffectSource() {

            @Override
            public final int size() {
                return effects.length;
            }

            @Override
            public final Effect get(int index) {
                return getEffect(index);
            }
        };
    }

    public static Effect getEffect(int index) {
        return index >= 0 && index < effects.length ? effects[index] : null;
    }

    public static EffectSource getAvailableEffects() {
        return new EffectSource() {

            @Override
            public final int size() {
                // Counts afresh on each call with a full pass over the array; the result equals
                // the number of indices getAvailableEffect can resolve.
                int count = 0;
                for (Effect effect : effects) {
                    if (effect.minTier <= memoryTier) {
                        ++count;
                    }
                }

                return count;
            }

            @Override
            public final Effect get(int index) {
                return getAvailableEffect(index);
            }
        };
    }

    /**
     * Walks the array counting only effects that pass the tier filter, and returns the one whose
     * filtered position equals index. At tier 3, Overlap01, Overlap02, Overlap03, Split01 and
     * Split02 take 0 to 4, and Split03 (tier 4) is skipped, so index 5 returns Split04. A negative
     * index, or one at or past the available count, gives null.
     */
    public static Effect getAvailableEffect(int index) {
        Effect effect = null;
        if (index >= 0) {
            int eIdx = 0;
            for (Effect candidate : effects) {
                if (candidate.minTier <= memoryTier) {
                    if (eIdx == index) {
                        return candidate;
                    }
                    ++eIdx;
                }
            }
        }

        return effect;
    }

    /**
     * A read-only indexed view shared by the full and filtered lists, so callers can use either
     * the same way.
     */
    public interface EffectSource {
        int size();

        Effect get(int index);
    }
}
