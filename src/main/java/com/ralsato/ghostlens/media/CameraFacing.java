/*
 * Maps the two camera sides to a flag and looks up that side's camera id from a new SettingsStore
 * on each call.
 */
package com.ralsato.ghostlens.media;

import com.ralsato.ghostlens.util.SettingsStore;

public enum CameraFacing {
    BACK(false),
    FRONT(true);

    public boolean front;

    CameraFacing(boolean front) {
        this.front = front;
    }

    public final int getCameraId() {
        SettingsStore settings = new SettingsStore();
        return this.front ? settings.getFrontCameraId() : settings.getBackCameraId();
    }

    @Override
    public final String toString() {
        // Calls getCameraId, so each call reads the settings again.
        return (this.front ? "front" : "back") + ", id " + getCameraId();
    }
}
