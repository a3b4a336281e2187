/*
 * Checks that SettingActivity writes its controls to SettingsStore. JUnit creates a new test
 * instance for each test, so each test gets its own activity, already set up. Each test pauses the
 * activity before reading the store, and tearDown only stops and destroys it.
 */
package com.ralsato.ghostlens.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.activity.SettingActivity;
import com.ralsato.ghostlens.util.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();

    @After
    public void tearDown() {
        // This starts at stop because each test has already paused the activity.
        controller.stop().destroy();
    }

    @Test
    public void eachSwitchPersistsInTheSettingsStore() {
        int[] toggles = {R.id.toggle_square_camera, R.id.toggle_auto_fix_aspect_ratio, R.id.toggle_lock_focus,
                R.id.toggle_lock_exposure, R.id.toggle_lock_white_balance, R.id.toggle_mirror_front_camera,
                R.id.toggle_replay_in_recording, R.id.toggle_max_brightness, R.id.toggle_countdown_sound};
        // Each switch is clicked once, and the expected values below are the states after that
        // single click.
        for (int id : toggles)
            controller.get().findViewById(id).performClick();
        // turning replay on explains it
        assertNotNull(ShadowDialog.getLatestDialog());
        // The store is read only after pause, the point at which the test expects the switch
        // states to have been written.
        controller.pause();

        SettingsStore settings = new SettingsStore();
        assertTrue(settings.isSquareCamera());
        assertTrue(settings.isAutoFixAspectRatio());
        assertTrue(settings.isLockFocus());
        assertTrue(settings.isLockExposure());
        assertTrue(settings.isLockWhiteBalance());
        assertFalse(settings.isMirrorFrontCamera());
        assertTrue(settings.isReplayInRecording());
        assertFalse(settings.isMaxBrightness());
        assertFalse(settings.isCountDownSound());
    }

    @Test
    public void theFolderPickedBecomesTheStoragePath() {
        SettingActivity activity = controller.get();
        // Tapping the path row starts the folder picker; the test answers it with receiveResult.
        activity.findViewById(R.id.tvStoragePath).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());

        File folder = new File(activity.getFilesDir(), "picked");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        // The label shows the picked folder as soon as the result arrives, while the store is
        // checked after pause.
        assertEquals(folder.getPath(), ((TextView) activity.findViewById(R.id.txtStoragePath)).getText().toString());
        controller.pause();
        assertEquals(folder.getPath(), new SettingsStore().getString(SettingsStore.STORAGE_PATH, null));
    }
}
