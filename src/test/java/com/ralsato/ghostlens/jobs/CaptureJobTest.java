/*
 * Runs the capture stage from the launcher tap until the edit stage takes over. open() mounts
 * storage, registers a back and a front camera, taps a launcher thumbnail, and opens
 * RecordActivity with the intent that tap starts. It then hands the preview SurfaceView's
 * callbacks a holder with a real Surface and tells the render thread its texture is ready, after
 * which the camera previews. The tests click buttons, then wait with waitFor, which moves both the
 * wall clock and the looper clock, because the countdown and the render thread run on real time.
 * The compose view's getCurrentCount gives the number of filled slots, and tearDown flushes the
 * render thread before destroying the activity.
 */
package com.ralsato.ghostlens.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.activity.MainActivity;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.render.BaseComposeView;
import com.ralsato.ghostlens.widget.CountdownTickView;
import com.ralsato.ghostlens.widget.LoadingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The capture stage (RecordOpController) of a frame opened from the launcher. The window's
 * surfaces, the camera, its recorder and the gallery are Robolectric's stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobTest {

    private ActivityController<RecordActivity> controller;

    @After
    public void tearDown() throws InterruptedException {
        // The controller is null when a test failed before open() set it up.
        if (controller == null) return;
        // A bus message still queued when Robolectric clears the main looper would leave the bus
        // waiting on it in the next test, so the render thread's messages are delivered first.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            composeView(controller.get()).queueEvent(done::countDown);
            // The wait gives up after 5 s without failing, so a stuck render thread only delays
            // teardown.
            done.await(5, TimeUnit.SECONDS);
            idle();
        }
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The countdown runs on the wall clock, so the main looper is driven while time passes. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This allows at most 1000 rounds of 10 ms, about 10 s, before the final assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // idleFor moves the looper's clock by the same 10 ms that just passed in real time and
            // runs whatever falls due, so both clocks stay in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void click(RecordActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static BaseComposeView composeView(RecordActivity activity) {
        return (BaseComposeView) activity.cameraSurface.getChildAt(1);
    }

    /** Taps thumbnail `item` on the first page of a launcher pager; the window gives both surfaces. */
    private RecordActivity open(int pagerId, int item) {
        // Storage is reported as mounted so that the activity does not find external storage
        // missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id; // 0 back, 1 front
            ShadowCamera.addCameraInfo(id, info);
        }
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Earlier started activities are cleared, so the next one read is the one this tap starts.
        shadowOf(launcher.get()).clearNextStartedActivities();
        launcher.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":0")
                .getView().findViewById(R.id.item00 + item).performClick();
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        // The launcher is destroyed before RecordActivity is set up, so only one activity is live.
        launcher.pause().stop().destroy();

        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        idle();
        RecordActivity activity = controller.get();
        // A Surface built on a SurfaceTexture gives the holder a real Surface for the camera and
        // render code to use.
        final Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        SurfaceView preview = (SurfaceView) activity.cameraSurface.getChildAt(0);
        // Each callback registered on the preview's holder gets created first and then changed to
        // 480x800, the same order a window delivers.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        }
        View view = composeView(activity);
        // The render thread gets the compose view's current size; the camera is expected to
        // preview only after this call.
        activity.renderThread.onSurfaceTextureAvailable(new SurfaceTexture(1), view.getWidth(), view.getHeight());
        assertTrue(activity.cameraSurface.previewing);
        return activity;
    }

    /** Taps the gallery button and answers the picker with the result. */
    private Intent pick(RecordActivity activity, int button, int resultCode, Intent data) {
        click(activity, button);
        // The pause, result and resume sequence mirrors leaving for the gallery and coming back,
        // with the result arriving while the activity is paused.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause();
        shadowOf(activity).receiveResult(request, resultCode, data);
        controller.resume();
        idle();
        return request;
    }

    @Test
    public void aClipAndATimedPhotoFillAVideoFrameAndTheEditStageFollows() throws Exception {
        RecordActivity activity = open(R.id.pagerVideo, 3); // Split01, two slots
        BaseComposeView view = composeView(activity);
        // A 480p profile for camera 0 lets the recorder configure itself: H.264 at 2 Mbit/s, 30
        // fps and 640x480, with AAC at 96 kbit/s, 44.1 kHz and stereo.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));

        click(activity, R.id.btnRecord); // a video project opens in video mode
        assertTrue(activity.cameraSurface.recording);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnStop).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The ticker counts down from the default 01:00, so one second of looper time leaves
        // 00:59.
        assertEquals("00:59", ((TextView) activity.findViewById(R.id.tvTicker)).getText().toString());
        // what the recorder wrote, as the extractor reads it
        String path = shadowOf(activity.cameraSurface.mediaRecorder).getOutputPath();
        // The tracks are registered at the recorder's output path, so the clip reads back as 0.2
        // s. For the audio, 48000 Hz x 2 channels x 2 bytes x 0.2 s = 38400 bytes.
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 64);
        video.setLong(MediaFormat.KEY_DURATION, 200_000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[512 * 20]);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        audio.setLong(MediaFormat.KEY_DURATION, 200_000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, new byte[38400]);
        click(activity, R.id.btnStop);
        // The slot is filled on the render thread, so the test waits on real time instead of
        // idling once.
        waitFor(() -> view.getCurrentCount() == 1);
        waitFor(() -> activity.findViewById(R.id.blendAlpha).getVisibility() == View.VISIBLE); // told on the UI thread
        // Once the clip is in, the square toggle is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btnSquareToggle).getVisibility());

        click(activity, R.id.btnSnap); // to photo mode
        click(activity, R.id.btnTimer);
        RecyclerView timers = activity.findViewById(R.id.llTimerGallery);
        // The same measure and layout step as in RecordActivityTest makes the timer list bind its
        // holders.
        timers.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        timers.layout(0, 0, 480, 200);
        timers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnTimerItem).performClick(); // 5 s
        click(activity, R.id.btnSnap);
        ViewGroup main = activity.findViewById(R.id.mainView);
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof CountdownTickView);
        // The 5 s countdown runs on the wall clock, so waitFor's sleeps let it reach the snap.
        waitFor(() -> view.getCurrentCount() == 2);
        // With both slots of Split01 filled, the edit footer shows and the preview has stopped.
        waitFor(() -> activity.findViewById(R.id.footer_process).getVisibility() == View.VISIBLE);
        assertFalse(activity.cameraSurface.previewing);
        // No toast means that nothing along the way reported an error.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void twoSnapsInARowFillTwoSlotsOfAPhotoFrame() throws Exception {
        RecordActivity activity = open(R.id.pagerPhoto, 5); // Split03, four slots
        BaseComposeView view = composeView(activity);
        click(activity, R.id.btnSnap);
        waitFor(() -> view.getCurrentCount() == 1);
        // The second snap is only tapped after canCapture is back, and the same wait follows it.
        waitFor(() -> activity.cameraSurface.canCapture); // the preview restarts once the UI hears of the clip
        click(activity, R.id.btnSnap);
        waitFor(() -> view.getCurrentCount() == 2);
        waitFor(() -> activity.cameraSurface.canCapture);
    }

    @Test
    public void aRecordingRestartedRightAfterAStopCountsDownItsFullLength() {
        RecordActivity activity = open(R.id.pagerVideo, 3);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
        // Tapping the ticker opens the minute and second pickers used below.
        click(activity, R.id.tvTicker);
        long now = SystemClock.uptimeMillis();
        for (int id : new int[]{R.id.numMinute, R.id.numSecond}) {
            View picker = activity.findViewById(id);
            // The pickers are given a 90x90 size, so a tap lands at a known spot: an up event at y
            // 10 lowers the minute once, and four up events at y 80 raise the seconds to 4.
            picker.layout(0, 0, 90, 90);
            for (int i = 0; i < (id == R.id.numMinute ? 1 : 4); i++) { // 1 → 0 minutes, 0 → 4 seconds
                picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 45, id == R.id.numMinute ? 10 : 80, 0));
            }
        }
        TextView ticker = activity.findViewById(R.id.tvTicker);
        assertEquals("00:04", ticker.getText().toString());

        click(activity, R.id.btnRecord);
        // The first recording runs 1 s and is stopped, then 0.5 s later a new one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(activity, R.id.btnStop);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(activity, R.id.btnRecord);
        assertTrue(activity.cameraSurface.recording);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After 3 s the new recording reads 00:01, which is 4 - 3, so it began from the full 00:04
        // and not from the 3 s the first recording left.
        assertEquals("00:01", ticker.getText().toString());
        assertTrue(activity.cameraSurface.recording);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One more second brings the countdown to zero, and the recording stops by itself.
        assertFalse(activity.cameraSurface.recording);
    }

    @Test
    public void anImportedImageFillsASlotOfAPhotoFrame() throws Exception {
        RecordActivity activity = open(R.id.pagerPhoto, 6); // Split04, two slots
        // A 64x48 JPEG is registered under a content Uri, so the content resolver hands its bytes
        // to the import.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));

        Intent request = pick(activity, R.id.btnLoadImage, Activity.RESULT_OK, new Intent().setData(uri));
        // The picker is asked for any image through GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // The loading dialog stays up while the image is decoded and is hidden once the slot is
        // filled.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        waitFor(() -> composeView(activity).getCurrentCount() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // back from the gallery, the camera previews for the next slot
        assertTrue(activity.cameraSurface.previewing);
    }

    @Test
    public void aCancelledPickChangesNothingAndWithoutAGalleryAPickShowsItsMessage() throws Exception {
        RecordActivity activity = open(R.id.pagerPhoto, 6);
        pick(activity, R.id.btnLoadImage, Activity.RESULT_CANCELED, null);
        // The 200 ms pause gives any background work a chance to run before the slot count is
        // checked.
        Thread.sleep(200);
        idle();
        assertEquals(0, composeView(activity).getCurrentCount());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.cameraSurface.previewing);

        // With activity checking on, starting an intent that no activity resolves fails, so the
        // gallery button ends up showing its error toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, R.id.btnLoadImage);
        assertEquals(activity.getString(R.string.msg_err_no_gallery), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aZeroRecordingLengthShowsItsMessage() {
        RecordActivity activity = open(R.id.pagerVideo, 3);
        click(activity, R.id.tvTicker);
        View minutes = activity.findViewById(R.id.numMinute);
        // Measure and layout give the minute picker the size that the tap position depends on.
        minutes.measure(View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY));
        minutes.layout(0, 0, 90, 90);
        long now = SystemClock.uptimeMillis();
        minutes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 45, 10, 0)); // 1 → 0
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.tvTicker)).getText().toString());

        // With a length of 00:00 the recording does not start, and the invalid-duration message is
        // shown instead.
        click(activity, R.id.btnRecord);
        assertFalse(activity.cameraSurface.recording);
        assertEquals(activity.getString(R.string.msg_err_invalid_duration), ShadowToast.getTextOfLatestToast());
    }
}
