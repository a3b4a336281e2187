/*
 * Static helpers that pick camera settings: a preview size near a target width-to-height ratio
 * whose height is closest to a requested height, a picture size at the target ratio, and the first
 * recording profile a camera supports from a fixed quality list. Each size chooser first tries
 * sizes within 0.1 of the ratio and falls back to the whole list when none match. An empty list
 * yields null.
 */
package com.ralsato.ghostlens.controllers;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.util.Log;

import java.util.List;

public final class CameraHelper {

    private static CameraHelper instance = null;
    private final String TAG = "CameraController";

    private CameraHelper() {
    }

    /**
     * Example: minHeight 720 and ratio 1.778 with sizes 1280x720, 1920x1080 and 640x480. 640x480
     * (1.333) is skipped, 1280x720 has height gap 0 and 1920x1080 has gap 360, so 1280x720 wins.
     * On equal gaps the earlier size stays, because the comparison is strict.
     */
    public static Camera.Size choosePreviewSize(int minHeight,List<Camera.Size> previewSizes,double aspectRatio){
        Camera.Size retSize = null;
        // among sizes with a matching aspect ratio, take the one whose height is closest
        for (Camera.Size previewSize : previewSizes) {
            // The cast to double keeps the division from truncating: 1280/720 gives 1.778 instead
            // of 1.
            final double ratio = (double)previewSize.width / previewSize.height;
            // With a target of 1.333, a size of ratio 1.4 still passes, but 1.5 does not.
            if(Math.abs(ratio - aspectRatio) > 0.1)
                continue;
            if(retSize == null) {
                retSize = previewSize;
            } else {
                if(Math.abs(previewSize.height - minHeight) < Math.abs(retSize.height - minHeight))
                    retSize = previewSize;
            }
        }
        // no matching aspect ratio: fall back to the closest height overall
        if(retSize == null) {
            // Starting at the largest double means the first size is always taken, so a non-empty
            // list always gives a result.
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size previewSize : previewSizes) {
                if(Math.abs(previewSize.height - minHeight) < minDiff){
                    minDiff = Math.abs(previewSize.height - minHeight);
                    retSize = previewSize;
                }
            }
        }
        if(retSize != null)
            Log.i("CameraController","camera preview size " + retSize.width + "x" + retSize.height);
        return retSize;
    }

    /**
     * The first size matching the ratio is taken, and a later one replaces it only if one of its
     * sides is at least 3096 and its height is lower. With ratio 1.333 and the order 4000x3000,
     * 3264x2448, 1600x1200, the result is 3264x2448, and 1600x1200 is skipped. If 640x480 came
     * first, it would be kept, so the result depends on list order.
     */
    public static Camera.Size choosePictureSize(List<Camera.Size> pictureSizes,double aspectRatio){
        Camera.Size retSize = null;
        final int minSize = 3096;
        for (Camera.Size pictureSize : pictureSizes) {
            Double ratio = (double)pictureSize.width / pictureSize.height;
            if(Math.abs(ratio - aspectRatio) > 0.1)
                continue;
            if(retSize == null) {
                retSize = pictureSize;
            } else {
                if((pictureSize.height >= minSize || pictureSize.width >= minSize) && pictureSize.height < retSize.height)
                    retSize = pictureSize;
            }
        }
        // no matching aspect ratio: fall back to the closest aspect ratio
        if(retSize == null) {
            // This pass ignores the size threshold and keeps the size whose ratio is nearest the
            // target.
            Double minDiff = Double.MAX_VALUE;
            for (Camera.Size pictureSize : pictureSizes) {
                double ratio = (double)pictureSize.width / pictureSize.height;
                if(Math.abs(ratio - aspectRatio) < minDiff) {
                    minDiff = Math.abs(ratio - aspectRatio);
                    retSize = pictureSize;
                }
            }
        }

        if(retSize != null)
            Log.i("CameraController","camera picture size " + retSize.width + "x" + retSize.height);
        return retSize;
    }

    /**
     * Tried in this order, from the highest quality down to the device's lowest.
     */
    private static final int[] PROFILE_QUALITIES = {
            CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_CIF,
            CamcorderProfile.QUALITY_LOW
    };

    /**
     * Returns the first quality that the camera reports through hasProfile and for which get
     * returns a profile. Returns null if none qualify.
     */
    public static CamcorderProfile getCamcorderProfile(int cameraId){
        for(int quality : PROFILE_QUALITIES){
            if(CamcorderProfile.hasProfile(cameraId, quality)) {
                CamcorderProfile profile = CamcorderProfile.get(cameraId, quality);
                if(null != profile) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("CamcorderProfile audioBitRate:").append(profile.audioBitRate).append(", audioSampleRate:").append(profile.audioSampleRate)
                            .append(", audioCodec:").append(profile.audioCodec)
                            .append(", videoBitRate:").append(profile.videoBitRate).append(", videoCodec:").append(profile.videoCodec);
                    return profile;
                }
            }
        }
        return null;
    }

    /**
     * Creates the shared instance on the first call and returns the same one on every call after
     * that.
     */
    public static CameraHelper getInstance() {
        if(instance == null)
            instance = new CameraHelper();
        return instance;
    }
}
