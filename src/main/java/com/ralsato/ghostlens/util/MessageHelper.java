package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.payload.CodeMessage;
import com.ralsato.ghostlens.payload.DataMessage;
import com.ralsato.ghostlens.payload.FrameMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts the payload messages on the default EventBus: CodeMessage for the screen's commands and
 * toasts (code 1 = toast of a String or string resource), FrameMessage for the camera recorder,
 * DataMessage for the media player.
 */
public final class MessageHelper {

    public static void send(int code) {
        // A plain post, not sticky: a subscriber that registers afterwards never receives this
        // message.
        EventBus.getDefault().post(new CodeMessage(code));
    }

    public static void send(int code, Object payload) {
        EventBus.getDefault().post(new CodeMessage(code, payload));
    }

    /**
     * A toast of the given String or string resource id.
     */
    public static void showError(Object message) {
        // Code 1 is the toast command. The payload may be a String or a string resource id.
        send(1, message);
    }

    public static void postEvent(int code, Object payload) {
        EventBus.getDefault().post(new FrameMessage(code, payload));
    }

    public static void sendData(int code, Object data) {
        EventBus.getDefault().post(new DataMessage(code, data));
    }
}
