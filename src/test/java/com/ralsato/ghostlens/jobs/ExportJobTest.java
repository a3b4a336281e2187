/*
 * Drives RecordActivity under Robolectric from a framed project to its exported file. open builds
 * the activity for a frame and type and gives the render thread a surface; fill loads both slots
 * through the picker-result path and moves on to the filter footer; each test then taps
 * btnFilterNext and watches dialogs, the scanner's saved paths and started activities. idle pumps
 * the main looper, while render and waitFor block on the render thread or poll a condition, so the
 * order is open, then fill, then export. MediaController, SettingsStore and AppState are
 * singletons whose state outlives a test.
 */
package com.ralsato.ghostlens.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.ralsato.ghostlens.AppState;
import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.media.Effect;
import com.ralsato.ghostlens.media2.MediaController;
import com.ralsato.ghostlens.render.BaseComposeView;
import com.ralsato.ghostlens.util.MessageHelper;
import com.ralsato.ghostlens.util.SettingsStore;
import com.ralsato.ghostlens.util.StorageHelper;
import com.ralsato.ghostlens.widget.ProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The export stage (FilterOpController) of a filled video or photo project, up to the file, its
 * media scan and the share chooser. MediaCodec and MediaMuxer are Robolectric's stand-ins; the
 * stand-in scanner records the path but never calls back, so the tests send its 300 themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportJobTest {

    /**
     * Set by open; it stays null when a test fails before opening, which tearDown checks.
     */
    private ActivityController<RecordActivity> controller;

    @After
    public void tearDown() throws Exception {
        // Nothing to wind down when no activity was built.
        if (controller == null) return;
        render(controller.get()); // the bus's messages are delivered before Robolectric clears the main looper
        // Destroying after the render wait means the render thread's pending work has finished
        // before its surface goes away.
        controller.pause().stop().destroy();
    }

    /**
     * Runs the main-looper tasks that are due now, so callbacks posted from the render or export
     * threads get delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about 10 s, pumping the looper between checks
        // because the awaited state often changes only in a posted callback.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails with the condition still false once the polling budget runs out.
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the render thread has run what was queued before. */
    private static void render(RecordActivity activity) throws Exception {
        // The latch opens once the render thread reaches this event, after anything queued ahead
        // of it.
        CountDownLatch done = new CountDownLatch(1);
        ((BaseComposeView) activity.cameraSurface.getChildAt(1)).queueEvent(done::countDown);
        // The 5 s bound makes a stalled render thread fail the test instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Delivers whatever the render thread posted back to the main thread while it worked.
        idle();
    }

    private static void click(RecordActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Opens Overlap02 (two slots) as a video (type 0) or photo (type 1) project, its surface ready. */
    private RecordActivity open(int type) throws Exception {
        int id = 0;
        while (!(type == 1 ? Effect.getEffect(id) : Effect.getAvailableEffect(id)).name.equals("Overlap02")) id++;
        Intent intent = new Intent().putExtra("EXTRA_FRAME_ID", id).putExtra("EXTRA_FRAME_TYPE", type);
        // setup() carries the activity through create, start and resume.
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        idle();
        RecordActivity activity = controller.get();
        // Child 1 of cameraSurface is the compose view; its laid-out size is what the surface
        // callback receives.
        View view = activity.cameraSurface.getChildAt(1);
        // Calls the callback a TextureView would make, so the render thread starts without a real
        // surface.
        activity.renderThread.onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        // The renderer has to be ready before the first picked media arrives.
        render(activity);
        return activity;
    }

    /** Fills both slots from the gallery, then goes on from the edit stage to the export stage. */
    private void fill(RecordActivity activity, int button, Uri first, Uri second) throws Exception {
        for (Uri uri : new Uri[]{first, second}) {
            click(activity, button);
            // Each click on the load button starts a picker for a result; the test answers that
            // request directly.
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Pausing around receiveResult mirrors the activity being covered by the picker and
            // then returning.
            controller.pause();
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
            controller.resume();
            // Each load shows a dialog that closes when it completes, so the second pick starts
            // only after the first is in place.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        // The process footer appears once both slots are filled.
        waitFor(() -> activity.findViewById(R.id.footer_process).getVisibility() == View.VISIBLE);
        click(activity, R.id.btnProcessNext);
        // The filter footer is the export stage that the tests drive next.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer_filter).getVisibility());
    }

    /** A clip of 2 s with video and audio; the stand-in extractor can't seek, so it has samples to spare. */
    private static Uri clip(String name) {
        Uri uri = Uri.parse("file:///sdcard/" + name);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 64);
        video.setLong(MediaFormat.KEY_DURATION, 2_000_000);
        // The sample buffers are much larger than 2 s needs, so reads don't run out.
        ShadowMediaExtractor.addTrack(source, video, new byte[512 * 4000]);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        audio.setLong(MediaFormat.KEY_DURATION, 2_000_000);
        ShadowMediaExtractor.addTrack(source, audio, new byte[38400]);
        return uri;
    }

    /** Picks the item at the position of the size popup, as the user taps it. */
    private static void pickSize(RecordActivity activity, int position) {
        click(activity, R.id.btnFilterSize);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The item is clicked with no view, its position doubling as the id.
        list.performItemClick(null, position, position);
        idle();
    }

    private static File[] exports() {
        // listFiles returns null when the directory is missing or unreadable; an empty array keeps
        // callers comparing arrays.
        File[] files = StorageHelper.getInstance().getStorageDir().listFiles((dir, name) -> name.startsWith("GL_"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void aVideoProjectExportsWithTheFilterSizeAndVolumePicked() throws Exception {
        // Cleared so the export event found below comes from this test's run.
        ShadowLog.clear();
        RecordActivity activity = open(0);
        fill(activity, R.id.btnLoadVideo, clip("a.mp4"), clip("b.mp4"));

        click(activity, R.id.btnFilterFilter);
        RecyclerView gallery = activity.findViewById(R.id.llFilterGallery);
        gallery.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // Measuring and laying out the gallery creates the view holders that
        // findViewHolderForAdapterPosition needs.
        gallery.layout(0, 0, 480, 200);
        gallery.findViewHolderForAdapterPosition(1).itemView.performClick();
        pickSize(activity, 1);  // 576 wide
        pickSize(activity, 3);  // rotate right
        // Only the size index (1) is stored; the later rotate pick leaves it unchanged.
        assertEquals(1, new SettingsStore().getInt(SettingsStore.EXPORT_VIDEO_SIZE, 0));

        click(activity, R.id.btnFilterVolume);
        Dialog volume = ShadowDialog.getLatestDialog();
        SeekBar first = volume.findViewById(R.id.layout1).findViewById(R.id.sbVolume);
        // One DPAD_RIGHT press moves the first clip's volume bar up by its key increment.
        first.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Toggles the second clip, which the next assertions expect to be muted.
        volume.findViewById(R.id.layout2).findViewById(R.id.ivEnable).performClick();
        MediaController media = MediaController.getInstance();
        // Volume and mute are keyed by the file path, without the file scheme.
        assertEquals(first.getProgress(), media.audioDecoder.getVolume("/sdcard/a.mp4"));
        assertTrue(first.getProgress() > 20);
        assertTrue(media.isMute("/sdcard/b.mp4"));
        volume.findViewById(R.id.tvSetVolumeOk).performClick();

        click(activity, R.id.btnFilterNext);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Export has finished writing once the progress text reads 100%; the scan request follows.
        waitFor(() -> "100%".equals(progress.progressText.getText().toString()));
        waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File mp4 = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(mp4.getName().endsWith(".mp4") && mp4.exists());
        // the export took the filter and the rotated 576-wide size
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith("export")).findFirst().get().msg;
        // 848x576 is the 576-wide size after rotation; the filter name shows the picked filter was
        // applied.
        assertTrue(event, event.contains("resolution=848x576") && !event.contains("filter=Normal"));
    }

    @Test
    public void aPhotoProjectExportsAJpgAndSharesIt() throws Exception {
        RecordActivity activity = open(1);
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        // The same PNG fills both slots.
        fill(activity, R.id.btnLoadImage, Uri.fromFile(png), Uri.fromFile(png));

        click(activity, R.id.btnFilterNext);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File jpg = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(jpg.getName().endsWith(".jpg") && jpg.length() > 0);
        // Lists this process's open descriptors through /proc to show none still points at the
        // exported JPG.
        for (File fd : new File("/proc/self/fd").listFiles()) { // and closed
            assertFalse(fd.getCanonicalPath().equals(jpg.getCanonicalPath()));
        }

        // what the scan's completion sends
        shadowOf(activity).clearNextStartedActivities();
        // Stands in for the scanner's completion, which never arrives on its own here.
        MessageHelper.send(300, Uri.fromFile(jpg));
        idle();
        assertFalse(loading.isShowing());
        // The share goes through a chooser that wraps the JPEG intent carrying the file's URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(jpg), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(AppState.getInstance().shareStarted);
        // Resets the shared flag so later tests start from false.
        AppState.getInstance().shareStarted = false;
    }

    @Test
    public void aSecondTapOnTheProgressCancelsTheExportAndDropsItsFile() throws Exception {
        RecordActivity activity = open(0);
        fill(activity, R.id.btnLoadVideo, clip("a.mp4"), clip("b.mp4"));
        // Snapshot used to show that a cancelled export leaves no new GL_ file.
        File[] before = exports();
        shadowOf(activity).clearNextStartedActivities();

        click(activity, R.id.btnFilterNext);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The first back press only warns with a toast and keeps the dialog open; the second
        // cancels.
        progress.onBackPressed();
        assertEquals(activity.getString(R.string.dialog_abort_operation), ShadowToast.getTextOfLatestToast());
        assertTrue(progress.isShowing());
        progress.onBackPressed();
        waitFor(() -> !progress.isShowing());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        // Also shows the partial file was deleted, since it must not remain among the exports.
        assertArrayEquals(before, exports());
        // A cancelled export starts no share chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Drains callbacks from the cancelled export before tearDown runs.
        idle();
    }
}
