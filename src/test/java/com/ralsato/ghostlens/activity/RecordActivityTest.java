/*
 * Drives RecordActivity under Robolectric through its capture, edit and export stages. open()
 * picks the lowest effect id of the wanted category, starts the activity with that id as a photo
 * frame, and drains the main looper. Each click() and item() call also drains the looper, so work
 * posted by a listener has run before the next assertion. The shared controller field holds the
 * activity that tearDown destroys.
 */
package com.ralsato.ghostlens.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralsato.ghostlens.AppState;
import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.media.Effect;
import com.ralsato.ghostlens.media.FrameSourceType;
import com.ralsato.ghostlens.render.CollageView;
import com.ralsato.ghostlens.render.EffectGestureView;
import com.ralsato.ghostlens.render.ShapeEditView;
import com.ralsato.ghostlens.util.MessageHelper;
import com.ralsato.ghostlens.util.SettingsStore;
import com.ralsato.ghostlens.widget.CountdownTickView;
import com.ralsato.ghostlens.widget.SimpleDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    private ActivityController<RecordActivity> controller;

    @After
    public void tearDown() {
        // The controller is null when a test builds its activity by itself, as the purchase test
        // does, or when the loop test has already destroyed its last activity and cleared the
        // field.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the first photo frame (EXTRA_FRAME_TYPE 1) of the given kind, as the frame list does. */
    private RecordActivity open(int kind) {
        // The search counts up from 0 and stops at the first effect whose category equals the
        // kind, so which frame opens depends on the order of the effect table.
        int id = 0;
        while (Effect.getEffect(id).category != kind) id++;
        // Frame type 1 is the photo project; the launcher test shows that the video pager sends 0
        // and the photo pager sends 1.
        Intent intent = new Intent().putExtra("EXTRA_FRAME_ID", id).putExtra("EXTRA_FRAME_TYPE", 1);
        // setup() takes the activity through create, start, resume and visible, so its views and
        // render thread exist before any assertion.
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs every task already queued on the main looper whose time has come; without this,
        // handler posts and bus messages would still be waiting when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(RecordActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static boolean shown(RecordActivity activity, int id) {
        // Only the view's own flag is read, so a visible child inside a gone footer still counts
        // as shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Scrolls a gallery to the position and returns that item's view. */
    private static View item(RecordActivity activity, int galleryId, int position) {
        RecyclerView gallery = activity.findViewById(galleryId);
        // scrollToPosition only requests a layout. The explicit 480x200 measure and layout make
        // the list bind holders; without them findViewHolderForAdapterPosition finds none and the
        // call below throws.
        gallery.scrollToPosition(position);
        idle();
        gallery.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 480, 200);
        return gallery.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensTheComposeViewOfEachFrameKind() {
        // The two arrays run in parallel: kind i must open an instance of view class i.
        Class<?>[] views = {EffectGestureView.class, CollageView.class, ShapeEditView.class};
        int[] kinds = {FrameSourceType.OVERLAP, FrameSourceType.SPLIT, FrameSourceType.SHAPE};
        for (int i = 0; i < kinds.length; i++) {
            RecordActivity activity = open(kinds[i]);
            // Child 0 of cameraSurface is the preview SurfaceView and child 1 is the compose view,
            // as CaptureJobTest also relies on.
            View composeView = activity.cameraSurface.getChildAt(1);
            assertTrue(views[i].getName(), views[i].isInstance(composeView));
            assertNotNull(activity.renderThread);
            assertTrue(shown(activity, R.id.footer_capture));
            // Each frame is destroyed inside the loop, and the field is cleared so the @After
            // method does not destroy that activity a second time.
            tearDown();
            controller = null;
        }
    }

    @Test
    public void captureEditAndExportStagesSwitchInTurn() {
        RecordActivity activity = open(FrameSourceType.SPLIT);
        click(activity, R.id.btnTimer);
        assertTrue(shown(activity, R.id.llTimerGallery));

        // every slot filled: the capture stage hands over to the edit stage
        MessageHelper.send(5);
        // The message reaches the activity through the main looper, so the footers switch only
        // after this idle.
        idle();
        assertFalse(shown(activity, R.id.footer_capture));
        assertTrue(shown(activity, R.id.footer_process));
        click(activity, R.id.btnGhost);
        assertTrue(shown(activity, R.id.llGhostGallery));

        click(activity, R.id.btnProcessNext);
        assertFalse(shown(activity, R.id.footer_process));
        assertTrue(shown(activity, R.id.footer_filter));
        click(activity, R.id.btnFilterFilter);
        assertTrue(shown(activity, R.id.llFilterGallery));

        click(activity, R.id.btnFilterBack);
        assertFalse(shown(activity, R.id.footer_filter));
        assertTrue(shown(activity, R.id.footer_process));
    }

    @Test
    public void theTimerChoiceStartsACountdownBeforeTheSnap() {
        RecordActivity activity = open(FrameSourceType.SPLIT);
        // This is set directly because this test never gives the camera a surface; the snap then
        // goes ahead and starts the countdown.
        activity.cameraSurface.previewing = true;
        click(activity, R.id.btnTimer);
        // A timer entry other than the first is chosen, so the snap is expected to start a
        // countdown instead of taking the picture at once.
        item(activity, R.id.llTimerGallery, 2).findViewById(R.id.btnTimerItem).performClick();
        idle();

        click(activity, R.id.btnSnap);
        // The countdown view is added as the last child of mainView, which is the one drawn on
        // top.
        View last = activity.mainView.getChildAt(activity.mainView.getChildCount() - 1);
        assertTrue(last instanceof CountdownTickView);
    }

    @Test
    public void aLockedGhostAsksForThePurchaseAndAnOpenFilterApplies() {
        RecordActivity activity = open(FrameSourceType.SPLIT);
        MessageHelper.send(5);
        idle();
        click(activity, R.id.btnGhost);
        // Ghost 10 is expected to be locked, so the tap shows the purchase dialog instead of
        // applying the ghost.
        item(activity, R.id.llGhostGallery, 10).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SimpleDialog);
        assertTrue(dialog.isShowing());
        // The dialog is dismissed so the filter step can show that no new dialog comes after it.
        dialog.dismiss();

        click(activity, R.id.btnProcessNext);
        click(activity, R.id.btnFilterFilter);
        item(activity, R.id.llFilterGallery, 1).performClick();
        idle();
        // The latest dialog is still the dismissed ghost dialog, which shows that filter 1 raised
        // no purchase prompt.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // onFrameDone is called directly, in place of the frame callback; after it the chosen
        // filter is expected to be set on the controller.
        activity.mediaController.onFrameDone();
        assertNotNull(activity.mediaController.filter);
    }

    @Test
    public void aPurchaseIsAddedToTheKeptListOnce() {
        // The activity is built but not set up, so onProductPurchased runs without a window and
        // the controller field stays null.
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).get();
        // The list is cleared before and after the test, so the result does not depend on other
        // tests.
        AppState.getInstance().setPurchaseList(null);
        activity.onProductPurchased("ghost_pack", null);
        activity.onProductPurchased("ghost_pack", null);
        // The second call with the same name adds nothing: the list reads "ghost_pack;" and not
        // "ghost_pack;ghost_pack;", with each name followed by a semicolon.
        assertEquals("ghost_pack;", AppState.getInstance().getPurchaseList());
        // A new SettingsStore reads the persisted copy, so each purchase is written to AppState
        // and to the settings.
        assertEquals("ghost_pack;", new SettingsStore().getPurchaseList());
        AppState.getInstance().setPurchaseList(null);
    }
}
