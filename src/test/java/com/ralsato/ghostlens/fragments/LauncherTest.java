/*
 * Launches MainActivity under Robolectric and checks its frame pagers, first-run settings,
 * permission request, rate prompt, thumbnails and help pages. launch() sets the activity up and
 * drains the main looper, and tearDown always destroys it. thumbnail() reaches page 0 of a pager
 * through the fragment tag that FragmentPagerAdapter assigns. screen() prints the visible view
 * tree, one indented line per view.
 */
package com.ralsato.ghostlens.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.activity.MainActivity;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.media.Effect;
import com.ralsato.ghostlens.render.EffectGestureView;
import com.ralsato.ghostlens.util.SettingsStore;
import com.ralsato.ghostlens.widget.SimpleDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start as a user opens the app. `mvn test -Dtest=LauncherTest#start` prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // There is no null check, so every test has to call launch() first.
        controller.pause().stop().destroy();
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void camera(int id, int facing) {
        // Each registered id carries its facing; the start test expects the back camera at id 0
        // and the front camera at id 1 to be stored.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static int pages(MainActivity activity, int pagerId) {
        return ((ViewPager) activity.findViewById(pagerId)).getAdapter().getCount();
    }

    /** The thumbnail `item` of the first page of a frame pager. */
    private static View thumbnail(MainActivity activity, int pagerId, int item) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>";
        // position 0 is the first page.
        String tag = "android:switcher:" + pagerId + ":0";
        // The thumbnail ids are taken as consecutive from item00, so item n is item00 + n.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.item00 + item);
    }

    @Test
    public void start() {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity activity = launch();
        System.out.println(screen(activity.findViewById(android.R.id.content), ""));

        // Twelve thumbnails fill a page, and the page count rounds up. For example, 25 effects
        // give (25 + 11) / 12 = 3 pages.
        assertEquals((Effect.getAvailableEffects().size() + 11) / 12, pages(activity, R.id.pagerVideo));
        assertEquals(6, pages(activity, R.id.pagerPhoto));
        assertEquals(3, pages(activity, R.id.pagerHelp));
        // Item 11 is the twelfth and last slot of the first photo page, and it must be visible.
        assertEquals(View.VISIBLE, thumbnail(activity, R.id.pagerPhoto, 11).getVisibility());
        SettingsStore settings = new SettingsStore();
        assertEquals(0, settings.getBackCameraId());
        assertEquals(1, settings.getFrontCameraId());
        assertEquals(1, settings.getLaunchCount());
        // Robolectric records a permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // no rate prompt until the remote config gives a number of launches
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anOpenFrameStartsRecordingAndALockedOneAsksForThePurchase() {
        MainActivity activity = launch();
        shadowOf(activity).clearNextStartedActivities();
        // Item 1 of the video pager sends frame id 1 with type 0, the video project.
        thumbnail(activity, R.id.pagerVideo, 1).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1, video.getIntExtra("EXTRA_FRAME_ID", -1));
        assertEquals(0, video.getIntExtra("EXTRA_FRAME_TYPE", -1));
        // The launcher's own intent starts RecordActivity, which sets the static currentFrame to
        // available effect 1 and opens a gesture compose view.
        ActivityController<RecordActivity> record = Robolectric.buildActivity(RecordActivity.class, video).setup();
        assertEquals(Effect.getAvailableEffect(1), RecordActivity.currentFrame);
        assertTrue(record.get().cameraSurface.getChildAt(1) instanceof EffectGestureView);
        // This second activity is destroyed here because tearDown only handles the launcher.
        record.pause().stop().destroy();
        thumbnail(activity, R.id.pagerPhoto, 0).performClick();
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("EXTRA_FRAME_TYPE", -1));

        // Overlap03 is in lock category 1
        thumbnail(activity, R.id.pagerPhoto, 2).performClick();
        // The purchase dialog is shown through the looper. A null started activity means the
        // locked frame did not open RecordActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof SimpleDialog);
    }

    @Test
    public void theRatePromptComesWithTheRemoteConfigNumberOfLaunches() {
        // With 1 stored under RATE_PER_LAUNCHES before launch, the very first launch reaches the
        // prompt.
        new SettingsStore().putLong2(SettingsStore.RATE_PER_LAUNCHES, 1).apply();
        launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SimpleDialog);
        assertEquals(1, new SettingsStore().getLong(SettingsStore.SHOW_RATE_APP_LAUNCHES, 0));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a page 360 wide, over a 180x320 image
    public void aHelpImageIsCentredInItsPage() throws Exception {
        MainActivity activity = launch();
        SubsamplingScaleImageView image = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pagerHelp + ":0").getView().findViewById(R.id.imgHelp);
        // There are at most 250 tries of 20 ms, about 5 s; if the image is still not ready, the
        // assertion below fails.
        for (int i = 0; i < 250 && !image.isReady(); i++) { // it gets ready once drawn after the load
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            image.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        // The centre equals half the source width and height, so the whole image sits in the
        // middle of its page.
        assertEquals(new PointF(image.getSWidth() / 2f, image.getSHeight() / 2f), image.getCenter());
    }

    /** One line per view on screen, with its id, text, pager page or thumbnail state. */
    static String screen(View view, String indent) {
        // ViewPager lays its pages side by side and scrolls to the current one, so a page whose
        // left edge differs from the pager's scrollX is off screen and is skipped along with its
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE
                || view.getParent() instanceof ViewPager && view.getLeft() != ((View) view.getParent()).getScrollX())
            return "";
        StringBuilder out = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Ids whose top byte is 0x7f belong to the app's own package. Framework ids are left
        // unnamed, so getResourceEntryName is only asked for app ids.
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f)
            out.append(" ").append(view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof TextView)
            out.append(" \"").append(((TextView) view).getText()).append("\"");
        // Pages are printed counting from 1, for example "page 1 of 6".
        if (view instanceof ViewPager)
            out.append(" page ").append(((ViewPager) view).getCurrentItem() + 1).append(" of ").append(((ViewPager) view).getAdapter().getCount());
        // Tagged ImageViews are the thumbnails: one showing a drawable is printed as locked, and
        // the others print their tag.
        if (view instanceof ImageView && view.getTag() != null)
            out.append(((ImageView) view).getDrawable() != null ? " locked" : " frame " + view.getTag());
        out.append("\n");
        // Each level of the tree adds two spaces of indent to its children's lines.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(screen(((ViewGroup) view).getChildAt(i), indent + "  "));
        return out.toString();
    }
}
