/*
 * Posts one message of each kind through MessageHelper's static methods and checks, in order,
 * which Screen handler received it and with what code and payload. EventBus picks the handler
 * whose parameter type matches the posted class. The recorded prefix therefore shows whether a
 * CodeMessage, FrameMessage or DataMessage was sent. Screen is registered before and unregistered
 * after each test, so it sees only that test's posts.
 */
package com.ralsato.ghostlens.util;

import static org.junit.Assert.assertEquals;

import com.ralsato.ghostlens.payload.CodeMessage;
import com.ralsato.ghostlens.payload.DataMessage;
import com.ralsato.ghostlens.payload.FrameMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageHelperTest {

    /** Subscribes like RecordActivity: one handler per message kind. */
    public static class Screen {
        /**
         * Each entry is a prefix, then the code, then the payload; an absent payload prints as
         * null.
         */
        final List<String> got = new ArrayList<>();

        @Subscribe
        public void onGenericEvent(CodeMessage m) {
            got.add("code " + m.getCode() + " " + m.getPayload());
        }

        @Subscribe
        public void onCameraEvent(FrameMessage m) {
            got.add("frame " + m.getCode() + " " + m.getPayload());
        }

        @Subscribe
        public void onMediaEvent(DataMessage m) {
            got.add("media " + m.getCode() + " " + m.getPayload());
        }
    }

    private final Screen screen = new Screen();

    @Before
    public void register() {
        EventBus.getDefault().register(screen);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(screen);
    }

    @Test
    public void eachKindReachesItsOwnHandler() {
        MessageHelper.send(5);
        // The first argument becomes the code and the second the payload.
        MessageHelper.send(302, 40);
        // An error becomes a CodeMessage with code 1 and the text as its payload.
        MessageHelper.showError("no camera");
        MessageHelper.postEvent(2, "/clips/1.mp4");
        MessageHelper.sendData(1, 5000000L);
        // A null payload is still delivered to the handler.
        MessageHelper.sendData(2, null);

        // Order matters here. With default delivery, each handler runs inside its post call, so
        // entries follow the order of the calls.
        assertEquals(List.of(
                "code 5 null",
                "code 302 40",
                "code 1 no camera",
                "frame 2 /clips/1.mp4",
                "media 1 5000000",
                "media 2 null"), screen.got);
    }
}
