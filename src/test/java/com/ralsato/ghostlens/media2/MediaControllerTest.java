package com.ralsato.ghostlens.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.payload.CodeMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaControllerTest {

    private final List<Object> toasts = new ArrayList<>();

    @Subscribe
    public void onGenericEvent(CodeMessage message) {
        if (message.getCode() == 1) toasts.add(message.getPayload());
    }

    @Test
    public void exportReportsProgressAndMuxesBothTracksIntoTheFile() throws Exception {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 64);
        video.setLong(MediaFormat.KEY_DURATION, 200_000);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        audio.setLong(MediaFormat.KEY_DURATION, 200_000);
        // the shadow extractor serves it in 512-byte samples, all at time 0
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/clip.mp4"), video, new byte[512 * 200]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/clip.mp4"), audio, new byte[38400]);
        // as VideoClip.init adds a clip
        MediaController media = MediaController.getInstance();
        MediaInput clip = MediaInput.MediaInputFactory.create("/clip.mp4");
        VideoDecoder.Channel channel = media.videoSource.createChannel(clip, new Surface(new SurfaceTexture(1)));
        assertEquals(64, channel.width);
        media.videoSource.addChannel(channel);
        media.audioDecoder.addChannel(media.audioDecoder.createTrack(clip));

        List<Long> frames = new ArrayList<>();
        File out = File.createTempFile("GL_", ".mp4");
        // on its own thread, as on the render thread, so that a hang fails the test
        Thread export = new Thread(() -> media.export(out.getPath(), 64, 64, new MediaController.ExportListener() {
            public boolean isCancelled() { return false; }
            public void onFrame(long timestampUs, long durationUs) { frames.add(timestampUs * 100 / durationUs); }
            public void onSurface(Surface surface) {}
            public void release() {}
        }));
        export.setDaemon(true);
        export.start();
        export.join(30000);
        assertFalse(export.isAlive());
        // as VideoClip.release removes it
        media.videoThread.post(new MediaController.DeleteChannelTask(media.videoSource, "/clip.mp4"));
        media.audioThread.post(new MediaController.DeleteChannelTask(media.audioDecoder, "/clip.mp4"));
        media.videoThread.jobQueue.awaitIdle();
        media.audioThread.jobQueue.awaitIdle();

        // the progress in percent, as BaseComposeView sends it
        assertFalse(frames.isEmpty());
        assertTrue(frames.get(0) > 0 && frames.get(frames.size() - 1) <= 100);
        assertTrue(out.length() > 0);
    }

    @Test
    public void aFailedExportIsShownAndLeavesNoFile() throws Exception {
        File out = File.createTempFile("GL_", ".mp4");
        EventBus.getDefault().register(this);
        // as when the encoder's EGL surface can't be made
        Thread export = new Thread(() -> MediaController.getInstance().export(out.getPath(), 64, 64, new MediaController.ExportListener() {
            public boolean isCancelled() { return false; }
            public void onFrame(long timestampUs, long durationUs) {}
            public void onSurface(Surface surface) { throw new IllegalStateException("no EGL surface"); }
            public void release() {}
        }));
        export.setDaemon(true);
        export.start();
        export.join(30000);
        EventBus.getDefault().unregister(this);
        assertFalse(export.isAlive());
        assertEquals(Arrays.asList(R.string.msg_err_export), toasts);
        assertFalse(out.exists());
    }
}
