package com.ralsato.ghostlens.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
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
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsato.ghostlens.AppState;
import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.media.Effect;
import com.ralsato.ghostlens.media2.MediaController;
import com.ralsato.ghostlens.media2.Track;
import com.ralsato.ghostlens.render.BaseComposeView;
import com.ralsato.ghostlens.widget.VerticalSeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The edit stage of a video frame with two 2 s clips, its render thread running on a surface. */
@RunWith(RobolectricTestRunner.class)
public class EditJobTest {

    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;
    private BaseComposeView view;

    @After
    public void tearDown() throws Exception {
        // AppState is one object for the whole process, so the purchase list a test sets has to be
        // cleared before the next test starts.
        AppState.getInstance().setPurchaseList(null);
        render(); // the bus's messages are delivered before Robolectric clears the main looper
        // This runs after render(), so the render thread has finished the queued work before the
        // activity tears down its surface.
        controller.pause().stop().destroy();
        // the render thread's release takes the clips' tracks out of the shared media controller
        await(() -> MediaController.getInstance().videoSource.getTrackCount() == 0);
    }

    /** Opens Overlap02 from the video frame list and imports a 2 s clip into each of its slots. */
    private void edit(boolean renderThread) throws Exception {
        // The frame is looked up by name, so the index of Overlap02 in the effect list can change
        // without breaking the test.
        int id = 0;
        while (!Effect.getAvailableEffect(id).name.equals("Overlap02")) id++;
        Intent intent = new Intent().putExtra("EXTRA_FRAME_ID", id).putExtra("EXTRA_FRAME_TYPE", 0);
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        activity = controller.get();
        // Child 1 of the camera surface is the compose view that the render tasks are queued on.
        view = (BaseComposeView) activity.cameraSurface.getChildAt(1);
        if (renderThread) { // as the TextureView does once its surface exists
            activity.renderThread.onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        } else {
            view.onInit(); // this thread runs the render tasks from here on
        }
        // Each import fills the next free slot. Two 2 s clips fill both slots of Overlap02.
        pick(v(R.id.btnLoadVideo), media("a.mp4", 2_000_000, true));
        pick(v(R.id.btnLoadVideo), media("b.mp4", 2_000_000, true));
        render();
        // The process footer appears only once every slot holds a clip.
        assertTrue(shown(R.id.footer_process));
    }

    /** Runs the main looper, with a frame's time for layout passes. */
    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }

    /**
     * This polls up to 250 times at 20 ms, about 5 s, idling the main looper in between. The final
     * check turns a timeout into a test failure.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    /** Waits until the render thread has run what was queued and drawn one more frame. */
    private void render() throws InterruptedException {
        for (int frame = 0; frame < 2; frame++) {
            CountDownLatch done = new CountDownLatch(1);
            view.queueEvent(done::countDown);
            // A latch that never counts down fails the test after 5 s instead of hanging it.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        // Anything the render thread posted back to the main thread is handled here.
        idle();
    }

    private View v(int id) { return activity.findViewById(id); }

    private boolean shown(int id) { return v(id).getVisibility() == View.VISIBLE; }

    private void click(int id) { v(id).performClick(); idle(); }

    private int progress(int id) { return ((SeekBar) v(id)).getProgress(); }

    /** A file the shadow extractor serves with a video track (when asked) and an audio track. */
    private static Uri media(String name, long durationUs, boolean video) {
        Uri uri = Uri.parse("file:///sdcard/" + name);
        // The extractor's tracks are registered under this data source. They must exist before the
        // app opens the uri.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        MediaFormat[] formats = {MediaFormat.createVideoFormat("video/avc", 64, 64),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)};
        // With video false, only the audio format is added, as for a song.
        for (MediaFormat format : video ? formats : new MediaFormat[]{formats[1]}) {
            // The app reads this duration as the clip's length, in microseconds.
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
            ShadowMediaExtractor.addTrack(source, format, new byte[512 * 60]);
        }
        return uri;
    }

    private static Uri image() throws Exception {
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps what opens a picker and comes back with the uri (null: cancelled). */
    private void pick(View opener, Uri uri) {
        opener.performClick();
        idle();
        // The tap must have started an activity for result. Its request is what routes the result
        // back.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The activity is paused while the result is delivered, then resumed, as happens while a
        // picker covers it.
        controller.pause();
        shadowOf(activity).receiveResult(request, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().setData(uri));
        controller.resume();
        idle();
    }

    private View item(int galleryId, int position) {
        RecyclerView gallery = (RecyclerView) v(galleryId);
        // A RecyclerView creates no view holders until it is laid out. A fixed 480×200 layout
        // makes the first positions available.
        gallery.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 480, 200);
        return gallery.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(View target, float x, float y, float toX, float toY) {
        touch(target, MotionEvent.ACTION_DOWN, x, y);
        // A midpoint move gives drag listeners movement between down and up, not a single jump.
        touch(target, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
        touch(target, MotionEvent.ACTION_MOVE, toX, toY);
        touch(target, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Touches a seek bar at the given fraction of its length. */
    private void seek(int id, float fraction) throws InterruptedException {
        SeekBar bar = (SeekBar) v(id);
        // A bar that has never been laid out is 200×40 here, so the fraction maps to a real
        // position.
        if (bar.getWidth() == 0) bar.layout(0, 0, 200, 40);
        // For example, no padding, width 200 and fraction 0.2 give x = 40.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        // A vertical bar counts from the bottom. Fraction 0.2 at height 40 gives y = 32.
        if (bar instanceof VerticalSeekBar) {
            x = bar.getWidth() / 2f;
            y = (1 - fraction) * bar.getHeight();
        }
        touch(bar, MotionEvent.ACTION_DOWN, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
        render();
    }

    /** Picks an entry of the reset menu. */
    private void reset(int item) throws InterruptedException {
        click(R.id.btnReset);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(item), item, menu.getItemIdAtPosition(item));
        render();
    }

    @Test
    public void aGhostIsAddedFadedAndTimed() throws Exception {
        edit(true);
        click(R.id.btnGhost);
        assertTrue(shown(R.id.llGifGhostGallery)); // a video project offers the GIF ghosts too
        item(R.id.llGhostGallery, 1).performClick();
        render();
        await(() -> shown(R.id.toolGhost));
        assertEquals(255, progress(R.id.blendAlpha)); // the slider is the ghost's opacity now

        seek(R.id.blendAlpha, 0.2f);
        // 0.2 × 255 = 51.
        assertEquals(51, progress(R.id.blendAlpha));
        seek(R.id.skbGhostPosition, 0.5f); // shown from 1 s on; the video goes there too
        // Half of a 2 s video is 1_000_000 µs.
        assertEquals(1_000_000, progress(R.id.skbVideoPosition));
    }

    @Test
    public void aReselectedGhostShowsItsStartTimeAfterTheVideoGrew() throws Exception {
        edit(true);
        click(R.id.btnSwitchSerialize); // one clip after the other: 4 s
        await(() -> ((SeekBar) v(R.id.skbVideoPosition)).getMax() == 4_000_000);
        click(R.id.btnGhost);
        item(R.id.llGhostGallery, 1).performClick();
        render();
        await(() -> shown(R.id.toolGhost));
        seek(R.id.skbGhostPosition, 0.75f); // shown from 3 s on
        click(R.id.btnSwitchParallel); // 2 s: the bar shows the end when the ghost is selected again
        await(() -> ((SeekBar) v(R.id.skbVideoPosition)).getMax() == 2_000_000);
        reselectGhost();
        click(R.id.btnSwitchSerialize);
        await(() -> ((SeekBar) v(R.id.skbVideoPosition)).getMax() == 4_000_000);
        reselectGhost();
        // 0.75 × 4 s = 3_000_000 µs. The start time survives the detour through the 2 s parallel
        // mode.
        assertEquals(3_000_000, progress(R.id.skbGhostPosition));
        click(R.id.btnSwitchParallel); // the shared media controller keeps the mode for the next project
    }

    /** Taps beside the ghost in the middle, then on it. */
    private void reselectGhost() throws Exception {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // The first tap, 40% of the width left of centre, must leave the ghost tool hidden. The
        // tap at the centre must show it.
        for (float dx : new float[]{0.4f * view.getWidth(), 0}) {
            touch(view, MotionEvent.ACTION_DOWN, x - dx, y);
            touch(view, MotionEvent.ACTION_UP, x - dx, y);
            render();
            await(() -> shown(R.id.toolGhost) == (dx == 0));
        }
    }

    @Test
    public void galleryAndAnimatedGhostsLoadUpToTheGifLibrary() throws Exception {
        edit(false);
        click(R.id.btnGhost);
        activity.onProductPurchased(AppState.getInstance().getProductId(), null); // the gallery entry is a paid item
        pick(item(R.id.llGhostGallery, 0), image());
        assertTrue(shown(R.id.toolGhost));
        assertFalse(shown(R.id.toolGifGhost));

        // the GIF decoder's native library is Android-only: the load runs until it is asked for
        Throwable error = assertThrows(LinkageError.class, () -> item(R.id.llGifGhostGallery, 0).performClick());
        StringBuilder trace = new StringBuilder();
        for (StackTraceElement frame : error.getStackTrace()) trace.append(frame).append('\n');
        // The trace is the failure message, so a miss prints where the error came from.
        assertTrue(trace.toString(), trace.toString().contains("GLSpriteManager$CachedGif.<init>"));
        assertTrue(trace.toString().contains("GifGhostLoadTask.run"));
    }

    @Test
    public void theBlendSliderIsKeyframedOverTimeUntilTheResetMenuClearsIt() throws Exception {
        edit(true);
        seek(R.id.blendAlpha, 0.8f); // at 0 s
        seek(R.id.skbVideoPosition, 1f);
        seek(R.id.blendAlpha, 0.2f); // at 2 s
        seek(R.id.skbVideoPosition, 0.5f);
        // 0.8 × 255 = 204 at 0 s and 0.2 × 255 = 51 at 2 s. Halfway is 127.5, within 1.
        assertEquals((204 + 51) / 2f, progress(R.id.blendAlpha), 1);
        assertEquals(127, view.getBlendValue());

        reset(0); // everything
        seek(R.id.skbVideoPosition, 1f);
        // With the keyframes gone, 2 s keeps 127 instead of returning to 51.
        assertEquals(127, progress(R.id.blendAlpha));
    }

    @Test
    public void playPauseSeekAndSerialPlayback() throws Exception {
        edit(true);
        seek(R.id.skbVideoPosition, 0.5f);
        // Half of 2 s is shown as 00:01.
        assertEquals("00:01", ((TextView) v(R.id.txtVideoTime)).getText().toString());
        // No idle follows this click, so the playing state is read before the looper handles the
        // clips' end.
        activity.findViewById(R.id.btnVideoPlay).performClick();
        assertTrue(view.isPlaying());
        assertTrue(shown(R.id.btnVideoPause));
        idle(); // the stand-in clips, all at time 0, end at once
        click(R.id.btnVideoPause);
        assertFalse(view.isPlaying());
        assertTrue(shown(R.id.btnVideoPlay));

        click(R.id.btnSwitchSerialize); // one clip after the other: 4 s
        await(() -> ((SeekBar) v(R.id.skbVideoPosition)).getMax() == 4_000_000);
        click(R.id.btnSwitchParallel);
        await(() -> ((SeekBar) v(R.id.skbVideoPosition)).getMax() == 2_000_000);
    }

    @Test
    public void squareOutputTakesABlurredPickedOrBuiltInBackgroundAndTheEdgeFeathers() throws Exception {
        edit(true);
        click(R.id.btnSwitchSquareMode);
        assertTrue(view.isSquareMode());
        assertTrue(shown(R.id.rlSquareForeground));
        item(R.id.llBackgroundGallery, 0).performClick(); // blurred
        item(R.id.llBackgroundGallery, 3).performClick(); // tex_bg_02 (the host's ETC1 parser rejects it)
        pick(item(R.id.llBackgroundGallery, 1), image());
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing()); // dismissed once the render thread has set it
        // No toast has been shown in this test.
        assertNull(ShadowToast.getTextOfLatestToast());

        click(R.id.btnSwitchNormalMode);
        assertFalse(view.isSquareMode());
        assertFalse(shown(R.id.llBackgroundGallery));
        click(R.id.btnFuzzy);
        seek(R.id.fuzzySeekBar, 0.5f);
        // Half of the bar gives an edge size of 50.
        assertEquals(50, view.getEdgeSize());
    }

    @Test
    public void backgroundMusicIsPickedSlidAndDeleted() throws Exception {
        edit(true);
        pick(v(R.id.btnAudio), null); // cancelled
        assertFalse(shown(R.id.toolAudio));
        pick(v(R.id.btnAudio), media("song.m4a", 8_000_000, false));
        await(() -> shown(R.id.toolAudio));
        View bar = v(R.id.prgAudio);
        int track = v(R.id.rlVideoProgress).getWidth();
        // 2 s of an 8 s song is a quarter of the track width.
        assertEquals(track / 4, bar.getLayoutParams().width); // 2 s of the 8 s song

        // The drag goes a whole track width, past the end. The song's offset becomes 8 s − 2 s = 6
        // s.
        drag(bar, 10, 5, 10 + track, 5); // to the end: the song's last 2 s go with the video
        // startOffsetUs is private and is read by reflection, so renaming the field breaks this
        // test.
        Field offset = Track.class.getDeclaredField("startOffsetUs");
        offset.setAccessible(true);
        await(() -> offset.getLong(MediaController.getInstance().audioDecoder.track) == 6_000_000);

        click(R.id.btnAudioDelete);
        assertFalse(shown(R.id.toolAudio));
        assertFalse(view.hasBgm());
        await(() -> MediaController.getInstance().audioDecoder.track == null);
    }
}
