/*
 * Runs the settings screen: it mirrors stored preferences into switches, writes each toggle back
 * through SettingsStore, and offers folder selection, feedback mail, rating and in-app purchase
 * actions. onStart creates the SettingsStore if needed, sets every switch and click listener, then
 * calls setupBilling from BillingActivity, so billing is initialized again on every start. onPause
 * calls apply on the store and copies the aspect-ratio flag into FilterConfig. The folder picker
 * returns through onActivityResult under request code 1000, and other results fall through to the
 * billing handling in the base class.
 */
package com.ralsato.ghostlens.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsato.ghostlens.AppState;
import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.util.AppRater;
import com.ralsato.ghostlens.util.DialogHelper;
import com.ralsato.ghostlens.util.SettingsStore;
import com.ralsato.ghostlens.util.StorageHelper;
import com.nononsenseapps.filepicker.FilePickerActivity;

/**
 * Setting Activity
 */
public class SettingActivity extends BillingActivity implements View.OnClickListener, SwitchCompat.OnCheckedChangeListener {
    /**
     * Request code for the folder picker; onActivityResult matches the same value as the literal
     * 1000.
     */
    private final int requestCode = 1000;
    /**
     * Created in onStart and cleared in onDestroy.
     */
    private SettingsStore settings;
    private TextView storagePathView;

    private void setSwitchState(int switchResId, boolean state) {
        // The listener is attached after setChecked, so on the first onStart loading a stored
        // value does not call onCheckedChanged, write it back or raise the replay dialog. A layout
        // without the given id is skipped.
        SwitchCompat s = (SwitchCompat) findViewById(switchResId);
        if (s != null) {
            s.setChecked(state);
            s.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Nothing on this screen reacts to a change in the unlocked state.
     */
    @Override
    public final void onPurchaseStateChanged() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 1000:

                // A cancelled pick changes nothing. The path goes to StorageHelper first, and the
                // label and the stored setting are updated only when it accepts the path; settings
                // may be null once the activity is destroyed.
                if (Activity.RESULT_OK == resultCode) {
                    Uri uri = data.getData();
                    StorageHelper storageHelper = StorageHelper.getInstance();
                    boolean result = storageHelper.setStoragePath(uri.getPath());

                    if (result) {
                        storagePathView.setText(uri.getPath());
                        if (settings != null) {
                            settings.putString2(SettingsStore.STORAGE_PATH, uri.getPath());
                        }
                    }
                }
                break;
            default:
                // Any other request code, including billing results, goes to BillingActivity.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        // Each switch id maps to one stored key; ids not listed here are ignored.
        switch (compoundButton.getId()) {
            case R.id.toggle_square_camera:
                // Square camera uses its own setter rather than putBoolean2.
                settings.setSquareCamera(b);
                break;
            case R.id.toggle_auto_fix_aspect_ratio:
                settings.putBoolean2(SettingsStore.AUTO_FIX_ASPECT_RATIO, b);
                break;
            case R.id.toggle_lock_focus:
                settings.putBoolean2(SettingsStore.LOCK_FOCUS, b);
                break;
            case R.id.toggle_lock_exposure:
                settings.putBoolean2(SettingsStore.LOCK_EXPOSURE, b);
                break;
            case R.id.toggle_lock_white_balance:
                settings.putBoolean2(SettingsStore.LOCK_WHITE_BALANCE, b);
                break;
            case R.id.toggle_mirror_front_camera:
                settings.putBoolean2(SettingsStore.MIRROR_FRONT_CAMERA, b);
                break;
            case R.id.toggle_replay_in_recording:
                settings.putBoolean2(SettingsStore.REPLAY_IN_RECORDING, b);
                // The confirmation dialog appears only when the option is turned on, not when it
                // is turned off.
                if (b) {
                    DialogHelper.showDialog(SettingActivity.this, R.string.title_confirm, R.string.dialog_replay_in_recording, null);
                }
                break;
            case R.id.toggle_max_brightness:
                settings.putBoolean2(SettingsStore.MAX_BRIGHTNESS, b);
                break;
            case R.id.toggle_countdown_sound:
                settings.putBoolean2(SettingsStore.COUNT_DOWN_SOUND, b);
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tvStoragePath:

                // Opens the file picker with directory creation allowed, mode 1 and the current
                // storage path as the start; its result returns to onActivityResult under
                // requestCode.
                Intent i = new Intent(this, FilePickerActivity.class);
                i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                i.putExtra("nononsense.intent.MODE", 1);
                // Configure initial directory by specifying a String.
                i.putExtra("nononsense.intent.START_PATH", StorageHelper.getInstance().getPath());
                startActivityForResult(i, requestCode);

                break;
            case R.id.tvMailUs: {
                String appName = getString(R.string.app_name);
                // Builds a mail intent with the app name in the subject and body and shows a
                // chooser; if no app can handle it, a toast is shown instead.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Feedback");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi " + appName + " Developers,\n" +
                        "\n" +
                        "Send From Android");
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(SettingActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.tvRateUs:
                AppRater.rateApp(this);
                break;
            case R.id.tvUnlockAllFeatures:
                // A purchase starts only while AppState reports the app locked, and launchPurchase
                // itself does nothing if billing setup failed.
                if (!AppState.getInstance().isUnlocked())
                    launchPurchase();
                break;
            case R.id.tvRestorePurchase:
                restorePurchases();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the layout is set here; views are wired in onStart so they reflect the settings
        // each time the screen becomes visible.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    @Override
    public void onDestroy() {
        // Cleared so the null check in onActivityResult skips writes after destruction; onStart
        // creates a new store.
        settings = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Depends on onStart having created settings. Pending changes are applied, and the
        // aspect-ratio choice is copied into FilterConfig.
        settings.apply();
        FilterConfig.setAutoFixAspectRatio(settings.isAutoFixAspectRatio());
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (settings == null) {
            settings = new SettingsStore();
        }

        setSwitchState(R.id.toggle_square_camera, settings.isSquareCamera());
        setSwitchState(R.id.toggle_auto_fix_aspect_ratio, settings.isAutoFixAspectRatio());
        setSwitchState(R.id.toggle_lock_focus, settings.isLockFocus());
        setSwitchState(R.id.toggle_lock_exposure, settings.isLockExposure());
        setSwitchState(R.id.toggle_lock_white_balance, settings.isLockWhiteBalance());
        setSwitchState(R.id.toggle_mirror_front_camera, settings.isMirrorFrontCamera());
        setSwitchState(R.id.toggle_replay_in_recording, settings.isReplayInRecording());
        setSwitchState(R.id.toggle_max_brightness, settings.isMaxBrightness());
        setSwitchState(R.id.toggle_countdown_sound, settings.isCountDownSound());

        // Listeners are set on every start; if the layout lacks one of these ids, findViewById
        // returns null and a NullPointerException follows.
        findViewById(R.id.tvStoragePath).setOnClickListener(this);
        findViewById(R.id.tvMailUs).setOnClickListener(this);
        findViewById(R.id.tvRateUs).setOnClickListener(this);
        storagePathView = (TextView)findViewById(R.id.txtStoragePath);
        // Shows the path StorageHelper currently uses.
        storagePathView.setText(StorageHelper.getInstance().getPath());

        if ("inapp".equals("paid")) {
            findViewById(R.id.tvCategoryUpgrade).setVisibility(View.GONE);
            findViewById(R.id.tvUnlockAllFeatures).setVisibility(View.GONE);
            findViewById(R.id.tvRestorePurchase).setVisibility(View.GONE);
        } else {
            // A tap on this item reaches onClick, which starts a purchase only while the app is
            // locked.
            findViewById(R.id.tvUnlockAllFeatures).setOnClickListener(this);

            if ("inapp".equals("free")) {
                findViewById(R.id.tvRestorePurchase).setVisibility(View.GONE);
            } else {
                // Restore reloads owned purchases through the billing processor.
                findViewById(R.id.tvRestorePurchase).setOnClickListener(this);
            }
        }

        // Runs after the views are wired; setupBilling reuses an existing processor and
        // initializes it again.
        setupBilling();
    }
}
