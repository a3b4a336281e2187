package com.ralsato.ghostlens.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.adapter.GhostPagerAdapter;
import com.ralsato.ghostlens.fragments.HelpFragment;
import com.ralsato.ghostlens.payload.CodeMessage;
import com.ralsato.ghostlens.util.AppRater;
import com.ralsato.ghostlens.util.PermissionHelper;
import com.ralsato.ghostlens.util.RemoteConfig;
import com.ralsato.ghostlens.util.RemoteConfigListener;
import com.ralsato.ghostlens.util.SettingsStore;
import com.ralsato.ghostlens.widget.SimpleDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Launcher: the frame picker (video frames and photo frames, twelve to a page) and the help pages.
 * At start it asks for the permissions, stores the camera ids, counts the launch (and may ask for
 * a rating), fetches the remote config and sets up billing.
 */
public class MainActivity extends BillingActivity {

    private ViewPager pagerVideo;
    private ViewPager pagerPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // showFrames needs both pagers, so they are found before it runs.
        pagerVideo = findViewById(R.id.pagerVideo);
        pagerPhoto = findViewById(R.id.pagerPhoto);
        showFrames();
        ViewPager pagerHelp = findViewById(R.id.pagerHelp);
        pagerHelp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return HelpFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                // Three help pages, for HelpFragment positions 0, 1 and 2.
                return 3;
            }
        });

        PermissionHelper.requestPermissions(this);
        storeCameraIds();
        countLaunch();
        // The fetch completes later, and the listener is given the config to apply the fetched
        // values.
        RemoteConfig.getInstance().config.fetch().addOnCompleteListener(new RemoteConfigListener(RemoteConfig.getInstance()));
        setupBilling();
    }

    /**
     * New adapters rebuild the pages, so the lock icons follow the purchase state.
     */
    private void showFrames() {
        pagerVideo.setAdapter(new GhostPagerAdapter(getSupportFragmentManager(), false));
        pagerPhoto.setAdapter(new GhostPagerAdapter(getSupportFragmentManager(), true));
    }

    /**
     * CameraFacing reads these ids; the first camera of each facing is kept.
     */
    private void storeCameraIds() {
        SettingsStore settings = new SettingsStore();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Counting down writes the lowest id of each facing last, so it wins. With ids 0 back, 1
        // front and 2 back, the back camera is stored as 0.
        for (int id = Camera.getNumberOfCameras() - 1; id >= 0; id--) {
            Camera.getCameraInfo(id, info);
            settings.putInt2(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? SettingsStore.FRONT_CAMERA_ID : SettingsStore.BACK_CAMERA_ID, id);
        }
        settings.apply();
    }

    /**
     * Asks for a rating once the remote-config number of launches (0: never) and time (ms) have
     * passed since it last asked or the user rated (AppRater stores the same two marks).
     */
    private void countLaunch() {
        SettingsStore settings = new SettingsStore();
        // This launch is counted and stored before the check, so it counts whether or not the
        // dialog shows.
        long launches = settings.getLaunchCount() + 1;
        long perLaunches = settings.getLong(SettingsStore.RATE_PER_LAUNCHES, 0);
        settings.putLong2(SettingsStore.LAUNCH_COUNT, launches);
        // With perLaunches 5 and the last ask at launch 10, the dialog can come at launch 15 or
        // later, once RATE_PER_DURATION ms have passed as well. The stored date defaults to 0, so
        // the time test passes until the first ask.
        if (settings.isRateByForce() && perLaunches > 0
                && launches - settings.getLong(SettingsStore.SHOW_RATE_APP_LAUNCHES, 0) >= perLaunches
                && System.currentTimeMillis() - settings.getLong(SettingsStore.SHOW_RATE_APP_DATE, 0) >= settings.getLong(SettingsStore.RATE_PER_DURATION, 0)) {
            // The marks are set before the dialog shows, so "later" also restarts both counts.
            settings.setShowRateAppDate(System.currentTimeMillis()).setShowRateAppLaunches(launches);
            new SimpleDialog(this)
                    .setHeading(getString(R.string.dialog_rate_title))
                    .setMessage(getString(R.string.dialog_rate_message))
                    .setFirstButton(getString(R.string.dialog_rate_ok), dialog -> {
                        AppRater.rateApp(this);
                        dialog.dismiss();
                    })
                    .setSecondButton(getString(R.string.dialog_rate_later), null)
                    .show();
        }
        // One write for the launch count and, if the dialog showed, both marks.
        settings.apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so events posted while stopped don't reach this activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * A locked frame asks for the purchase prompt (LockManager.requestUnlock posts code 0).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGenericEvent(CodeMessage message) {
        // Only code 0 is handled here.
        if (message.getCode() == 0)
            showPurchaseDialog();
    }

    @Override
    public void onPurchaseStateChanged() {
        // New adapters redraw the lock icons for the new state.
        showFrames();
    }
}
