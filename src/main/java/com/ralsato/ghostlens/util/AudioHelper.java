package com.ralsato.ghostlens.util;

import android.annotation.TargetApi;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Audio output checks for API 26 and later.
 */
public final class AudioHelper {

    /**
     * True when a wired headset or headphones, a USB headset or a Bluetooth A2DP device is
     * connected for output.
     */
    @TargetApi(26)
    public static boolean isHeadsetConnected(AudioManager audioManager) {
        // Only output devices are checked, so input-only devices never count.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                // Bluetooth SCO devices are not listed, so a headset connected only for calls
                // gives false.
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    return true;
            }
        }
        return false;
    }
}
