/*
 * Runs the capture screen of the recording flow: switching between photo and video mode, timed
 * video recording, flash, torch, square-crop and front/back camera toggles, and leaving the
 * screen. The constructor binds views, builds a once-per-second countdown runnable, and sets the
 * toggles and duration pickers from saved settings. In the active mode, snap and record taps pass
 * the chosen delay with request code 100 or 101 to the activity's overlay. startRecording and
 * stopRecording are public. They share remainingSeconds with the countdown, which reposts itself
 * through the handler and calls stopRecording at zero. switchTo and exitTo show or hide the screen
 * and start or stop the camera preview.
 */
package com.ralsato.ghostlens.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.activity.SettingActivity;
import com.ralsato.ghostlens.adapter.TimerAdapter;
import com.ralsato.ghostlens.camera.CameraSurface;
import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.media.CameraFacing;
import com.ralsato.ghostlens.media.ControllerType;
import com.ralsato.ghostlens.render.BaseComposeView;
import com.ralsato.ghostlens.render.RemoveClipTask;
import com.ralsato.ghostlens.render.ClipSprite;
import com.ralsato.ghostlens.render.CollageView;
import com.ralsato.ghostlens.render.ShapeEditView;
import com.ralsato.ghostlens.util.AdController;
import com.ralsato.ghostlens.util.AudioHelper;
import com.ralsato.ghostlens.util.DialogHelper;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.ralsato.ghostlens.util.SettingsStore;
import com.ralsato.ghostlens.util.StorageHelper;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.Locale;

public class RecordOpController extends RecordController {
    @BindView(R.id.btnSquareToggle)
    ImageButton btnSquareToggle;
    @BindView(R.id.btnFlashToggle)
    ImageButton btnFlashToggle;
    @BindView(R.id.btnTorchToggle)
    ImageButton btnTorchToggle;
    @BindView(R.id.btnRecord)
    View btnRecord;
    @BindView(R.id.btnStop)
    View btnStop;
    @BindView(R.id.btnSnap)
    View btnSnap;
    @BindView(R.id.btnTimer)
    View btnTimer;
    @BindView(R.id.tvTicker)
    TextView tvTicker;
    @BindView(R.id.llTimerGallery)
    RecyclerView timerGallery;
    @BindView(R.id.header_record_time)
    ViewGroup headerRecordTime;
    @BindView(R.id.btnCameraToggle)
    ImageButton btnCameraToggle;
    /**
     * Recording length chosen in the pickers, defaulting to 1:00. The minute picker allows 0 to 15
     * and the second picker 0 to 59.
     */
    private int timerMinutes = 1;
    private int timerSeconds = 0;
    /**
     * Countdown shared with tickerRunnable. startRecording sets it, and stopRecording and exitTo
     * zero it so a pending tick ends the chain.
     */
    private int remainingSeconds = 0;
    /**
     * Created on the constructor's thread; tickerRunnable is posted through it every 1000 ms.
     */
    private Handler handler;
    private Runnable tickerRunnable;
    /**
     * False in photo mode, true in video mode. The first tap on snap or record switches mode;
     * later taps act.
     */
    private boolean videoMode = false;
    @BindView(R.id.header_capture)
    ViewGroup menuHeader;
    @BindView(R.id.footer_capture)
    ViewGroup menuFooter;
    /**
     * Supplies the delay from the timer gallery that is passed to showOverlay before a snap or
     * recording.
     */
    private TimerAdapter timerAdapter;
    /**
     * Mirrors the saved square-camera setting; isSquare reports it.
     */
    private boolean squareCapture;

    public RecordOpController(RecordActivity context, BaseComposeView composeView) {
        super(context, composeView);
        // Binds the annotated fields from the activity's views; every later step in the
        // constructor reads those fields.
        ButterKnife.bind(this, context);
        handler = new Handler();
        tickerRunnable = new Runnable() {
            public final void run() {
                // The count is decremented before it is shown, which is why startRecording adds
                // one first. With 60 seconds: 61, then 60 shown as "01:00", down to 0, which shows
                // "00:00" and stops. A tick still pending after the count was zeroed takes it to
                // -1, leaves the text alone, and calls stopRecording, which does nothing unless
                // recording.
                --RecordOpController.this.remainingSeconds;
                if (RecordOpController.this.remainingSeconds <= 0) {
                    if (RecordOpController.this.remainingSeconds == 0) {
                        RecordOpController.this.tvTicker.setText("00:00");
                    }

                    RecordOpController.this.activity.runOnUiThread(new Runnable() {
                        public final void run() {
                            RecordOpController.this.stopRecording();
                        }
                    });
                } else {
                    // Example: 75 remaining seconds gives 75/60 = 1 and 75%60 = 15, so "01:15".
                    final String txt = String.format(Locale.ROOT, "%02d:%02d",
                            RecordOpController.this.remainingSeconds / 60, RecordOpController.this.remainingSeconds % 60);
                    RecordOpController.this.activity.runOnUiThread(new Runnable() {
                        public final void run() {
                            RecordOpController.this.tvTicker.setText(txt);
                        }
                    });
                    // Reposting only in this branch ends the chain once the count reaches zero or
                    // below.
                    RecordOpController.this.handler.postDelayed(RecordOpController.this.tickerRunnable, 1000L);
                }
            }
        };
        // In image-frame mode the record button is hidden and the btnRecSettings view is shown.
        // Otherwise it is the reverse and the screen starts in video mode.
        View divider = menuFooter.findViewById(R.id.btnRecSettings);
        if (RecordActivity.isImageFrame()) {
            btnRecord.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
        } else {
            btnRecord.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            switchToVideoMode();
        }

        // Looks up the same id as the bound field again and overwrites it, then sets up a
        // horizontal, fixed-size list starting hidden.
        timerGallery = (RecyclerView) activity.findViewById(R.id.llTimerGallery);
        timerGallery.setVisibility(View.GONE);
        LinearLayoutManager mgr = new LinearLayoutManager(activity);
        mgr.setOrientation(LinearLayoutManager.HORIZONTAL);
        timerGallery.setLayoutManager(mgr);
        timerGallery.setHasFixedSize(true);
        timerAdapter = new TimerAdapter(activity.getResources());
        timerGallery.setAdapter(timerAdapter);
        SettingsStore settings = new SettingsStore();
        // The flash button is selected exactly when the saved flash mode is "auto".
        btnFlashToggle.setSelected(settings.getFlashMode().equalsIgnoreCase("auto"));
        btnCameraToggle.setSelected(true);
        applySquareMode(settings.isSquareCamera());
        FilterConfig.setAutoFixAspectRatio(settings.isAutoFixAspectRatio());
        // A negative id for either the front or the back camera hides the camera toggle, since
        // there is nothing to switch to.
        if (settings.getFrontCameraId() < 0 || settings.getBackCameraId() < 0) {
            btnCameraToggle.setVisibility(View.GONE);
        }

        // Both picker listeners store the new value and refresh the ticker, so the shown duration
        // always follows the pickers while not recording.
        NumberPickerView.OnValueChangeListener minHandler = new NumberPickerView.OnValueChangeListener() {
            public final void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                timerMinutes = newVal;
                RecordOpController.this.updateTickerText();
            }
        };
        NumberPickerView minPicker = (NumberPickerView) headerRecordTime.findViewById(R.id.numMinute);
        minPicker.setOnValueChangedListener(minHandler);
        minPicker.setMaxValue(15);
        minPicker.setMinValue(0);
        minPicker.setValue(timerMinutes);
        NumberPickerView.OnValueChangeListener secHandler = new NumberPickerView.OnValueChangeListener() {
            public final void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                timerSeconds = newVal;
                RecordOpController.this.updateTickerText();
            }
        };
        NumberPickerView secPicker = (NumberPickerView) headerRecordTime.findViewById(R.id.numSecond);
        secPicker.setOnValueChangedListener(secHandler);
        secPicker.setMaxValue(59);
        secPicker.setMinValue(0);
        secPicker.setValue(timerSeconds);
        // Sets the ticker text once from the defaults, whether or not the setValue calls above
        // fired the listeners.
        updateTickerText();
    }

    /**
     * Goes through start, which may refuse, ask for confirmation, or finish the activity.
     */
    @OnClick
    void onClickHome() {
        this.start();
    }

    /**
     * Ignored unless the preview is running. In video mode a tap only switches back to photo mode:
     * the load-image button is shown, focus is continuous-picture, the torch is hidden and flash
     * is shown only on the back camera. In photo mode it shows the overlay with the selected delay
     * and code 100.
     */
    @OnClick
    void onClickSnap() {
        if (this.cameraSurface.previewing) {
            if (this.videoMode) {
                this.menuFooter.findViewById(R.id.btnLoadImage).setVisibility(View.VISIBLE);
                this.menuFooter.findViewById(R.id.btnLoadVideo).setVisibility(View.GONE);
                this.btnSnap.setBackgroundColor(activity.getResources().getColor(R.color.footer_focus_background));
                this.btnRecord.setBackground(null);
                this.videoMode = false;
                this.activity.cameraSurface.setFocusMode("continuous-picture");
                this.activity.cameraSurface.videoMode = false;
                this.activity.cameraSurface.setFlashMode(null);
                this.btnTorchToggle.setVisibility(View.GONE);
                boolean isBackCam = this.cameraSurface.isBackCamera();
                this.btnFlashToggle.setVisibility(isBackCam ? View.VISIBLE : View.GONE);
                this.tvTicker.setVisibility(View.GONE);
            } else {
                this.activity.showOverlay(this.timerAdapter.getSelectedDelay(), 100);
            }
        }
    }

    @OnClick
    void onClickLoadImage() {
        this.activity.pickImage(false);
    }

    @OnClick
    void onClickLoadVideo() {
        this.activity.hideOverlay();
        this.activity.pickImageFromGallery("video/*", 1002);
    }

    /**
     * Ignored unless previewing. From photo mode it first switches to video mode. In video mode a
     * 0:00 duration is rejected with an error message; otherwise the overlay is shown with code
     * 101.
     */
    @OnClick
    void onClickRecord() {
        if (this.cameraSurface.previewing) {
            if (!this.videoMode) {
                this.switchToVideoMode();
            } else if (this.timerMinutes != 0 || this.timerSeconds != 0) {
                this.activity.showOverlay(this.timerAdapter.getSelectedDelay(), 101);
            } else {
                MessageHelper.send(1, R.string.msg_err_invalid_duration);
            }
        }
    }

    @OnClick
    void onClickTimer() {
        if (timerGallery.getVisibility() == View.VISIBLE) {
            this.hideTimerGallery();
        } else {
            btnTimer.setSelected(true);
            this.timerGallery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The duration picker header can be shown or hidden only while not recording, so the length
     * can't change mid-recording.
     */
    @OnClick
    void onClickTicker() {
        if (!this.cameraSurface.recording) {
            if (this.headerRecordTime.getVisibility() == View.VISIBLE) {
                this.headerRecordTime.setVisibility(View.GONE);
            } else {
                this.headerRecordTime.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Toggles between "auto" and "off" based on the saved mode rather than the button state, then
     * saves it and applies it to the camera. Ignored while recording or without a preview.
     */
    @OnClick
    void onClickFlashToggle(View view) {
        if (!this.cameraSurface.recording && this.cameraSurface.previewing) {
            String mode;
            SettingsStore settings = new SettingsStore();
            if (settings.getFlashMode().equalsIgnoreCase("auto")) {
                mode = "off";
                view.setSelected(false);
            } else {
                mode = "auto";
                view.setSelected(true);
            }

            settings.setFlashMode(mode);
            settings.apply();
            this.cameraSurface.setFlashMode(mode);
        }
    }

    /**
     * Unlike flash, the torch state lives only in the button's selected flag and is never saved.
     */
    @OnClick
    void onClickTorchToggle(View view) {
        if (this.cameraSurface.previewing) {
            boolean select = !view.isSelected();
            view.setSelected(select);
            this.cameraSurface.setFlashMode(select ? "torch" : "off");
        }
    }

    /**
     * Flips the saved square setting, saves it, then applies it to the UI and compose view.
     */
    @OnClick
    void onClickSquareToggle() {
        if (this.cameraSurface.previewing) {
            SettingsStore settings = new SettingsStore();
            boolean isSquare = !settings.isSquareCamera();
            settings.setSquareCamera(isSquare).apply();
            this.applySquareMode(isSquare);
        }
    }

    /**
     * Only allowed while previewing and not recording. After the camera is reopened on the other
     * side, video mode resets the torch to unselected, while photo mode reapplies flash from the
     * button state; both are shown only for the back camera.
     */
    @OnClick
    void onClickCameraToggle() {
        if (!this.cameraSurface.recording && this.cameraSurface.previewing) {
            CameraSurface surface = this.cameraSurface;
            Logger.logEvent(surface.getContext(), "toggleCamera");
            if (surface.cameraType == CameraFacing.BACK) {
                surface.cameraType = CameraFacing.FRONT;
            } else {
                surface.cameraType = CameraFacing.BACK;
            }
            surface.openCamera(surface.cameraType);
            boolean isBackCam = this.cameraSurface.isBackCamera();
            btnCameraToggle.setSelected(isBackCam);
            if (videoMode) {
                this.btnTorchToggle.setVisibility(isBackCam ? View.VISIBLE : View.GONE);
                this.btnTorchToggle.setSelected(false);
            } else {
                this.btnFlashToggle.setVisibility(isBackCam ? View.VISIBLE : View.GONE);
                this.cameraSurface.setFlashMode(this.btnFlashToggle.isSelected() ? "auto" : "off");
            }
        }
    }

    @OnClick
    void onClickSettings() {
        RecordActivity activity = this.activity;
        activity.startActivity(new Intent(activity, SettingActivity.class));
    }

    @OnClick
    void onClickStop() {
        this.stopRecording();
    }

    @Override
    public final void onOptionsChanged(BaseComposeView composeView) {
        composeView.onPrepare();
    }

    /**
     * A tap on a clip with an effect asks for confirmation. Only BUTTON_NEGATIVE queues a
     * RemoveClipTask on the compose view. Any other tap focuses the camera. The gesture is always
     * reported as handled.
     */
    @Override
    public final boolean handleGesture(final ClipSprite clip, MotionEvent event) {
        if (clip != null && clip.effect != null) {
            DialogHelper.showConfirmDialog(this.activity, R.string.title_confirm, R.string.dialog_resnap_msg, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int btnIndex) {
                    if (btnIndex == DialogInterface.BUTTON_NEGATIVE) {
                        if (clip != null) {
                            BaseComposeView composeView = RecordOpController.this.composeView;
                            composeView.queueEvent(new RemoveClipTask(composeView, clip));
                        }
                    }
                }
            });
        } else {
            this.focusAt(event.getX(), event.getY());
        }
        return true;
    }

    /**
     * While recording, a touch focuses and returns 8. While the compose view is playing it returns
     * 8 without focusing. Otherwise the parent class handles it.
     */
    @Override
    public final int handleTouch(MotionEvent event) {
        if (this.cameraSurface.recording) {
            this.focusAt(event.getX(), event.getY());
            return 8;
        } else if (!this.composeView.isPlaying()) {
            return super.handleTouch(event);
        } else {
            return 8;
        }
    }

    @Override
    public final int getMode() {
        return ControllerType.RECORD;
    }

    /**
     * Zeroing the count first makes any pending tick stop its chain. The torch is turned off on
     * the way out only when in video mode, where it may be on.
     */
    @Override
    public final void exitTo(RecordController controller) {
        this.remainingSeconds = 0;
        this.menuHeader.setVisibility(View.GONE);
        this.menuFooter.setVisibility(View.GONE);
        this.stopRecording();
        this.cameraSurface.stopPreview();
        this.cameraSurface.setViewsVisibility(View.GONE);
        this.headerRecordTime.setVisibility(View.GONE);
        this.hideTimerGallery();
        if (this.videoMode) {
            this.btnTorchToggle.setSelected(false);
            this.cameraSurface.setFlashMode("off");
        }
    }

    /**
     * The square toggle is shown again only while no clips have been composed. The ticker is reset
     * to the chosen duration.
     */
    @Override
    public final void switchTo(RecordController controller) {
        this.updateTickerText();
        this.cameraSurface.setViewsVisibility(View.VISIBLE);
        this.cameraSurface.startPreview();
        this.menuHeader.setVisibility(View.VISIBLE);
        this.menuFooter.setVisibility(View.VISIBLE);
        if (this.composeView.getCurrentCount() == 0) {
            this.btnSquareToggle.setVisibility(View.VISIBLE);
        }

        this.activity.setBlendVisibility(View.VISIBLE);
        this.showAd();
    }

    /**
     * Ad type is 1 for a CollageView, 2 for a ShapeEditView and 3 otherwise. The third argument is
     * true unless in image-frame mode.
     */
    @Override
    final void showAd() {
        int type = this.composeView instanceof CollageView ? 1 : (this.composeView instanceof ShapeEditView ? 2 : 3);
        AdController.getInstance().show(this.activity, type, !RecordActivity.isImageFrame(), null);
    }

    /**
     * Returns the value cached by applySquareMode rather than reading settings again.
     */
    @Override
    public final boolean isSquare() {
        return this.squareCapture;
    }

    @Override
    public final void reset() {
        this.stopRecording();
        if (this.videoMode) {
            this.btnTorchToggle.setSelected(false);
            this.cameraSurface.setFlashMode("off");
        }
        this.cameraSurface.onPause();
    }

    /**
     * Refused while recording. With clips present, the clips are cleared and the activity finished
     * only after BUTTON_NEGATIVE in the confirm dialog. With no clips this happens at once.
     */
    @Override
    public final void start() {
        if (this.cameraSurface.recording) {
            MessageHelper.send(1, R.string.msg_err_stop_recorder_first);
        } else if (this.composeView.getCurrentCount() != 0) {
            DialogHelper.showConfirmDialog(this.activity, R.string.title_confirm, R.string.dialog_back_to_main, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    if (id == DialogInterface.BUTTON_NEGATIVE) {
                        composeView.clearClips();
                        RecordOpController.this.activity.finish();
                    }
                }
            });
        } else {
            composeView.clearClips();
            activity.finish();
        }
    }

    private void hideTimerGallery() {
        this.btnTimer.setSelected(false);
        this.timerGallery.setVisibility(View.GONE);
    }

    /**
     * Mirror of the photo branch in onClickSnap: shows load-video, highlights record, uses
     * continuous-video focus, hides flash, shows the torch (unselected) only on the back camera,
     * and shows the ticker.
     */
    private void switchToVideoMode() {
        this.menuFooter.findViewById(R.id.btnLoadVideo).setVisibility(View.VISIBLE);
        this.menuFooter.findViewById(R.id.btnLoadImage).setVisibility(View.GONE);
        this.btnRecord.setBackgroundColor(activity.getResources().getColor(R.color.footer_focus_background));
        this.btnSnap.setBackground(null);
        this.videoMode = true;
        this.cameraSurface.setFocusMode("continuous-video");
        this.cameraSurface.videoMode = true;
        this.cameraSurface.setFlashMode(null);
        this.btnTorchToggle.setSelected(false);
        this.btnFlashToggle.setVisibility(View.GONE);
        boolean isBackCam = this.cameraSurface.isBackCamera();
        this.btnTorchToggle.setVisibility(isBackCam ? View.VISIBLE : View.GONE);
        this.tvTicker.setVisibility(View.VISIBLE);
    }

    public final void startRecording() {
        // Proceeds only when allClipsLoaded is false and nothing is recording. Example: 1 minute
        // 30 seconds gives 90 seconds, which is passed as the recording duration.
        if (!this.composeView.allClipsLoaded() && !this.cameraSurface.recording) {
            this.remainingSeconds = this.timerMinutes * 60 + this.timerSeconds;
            CameraSurface surface = this.cameraSurface;
            StorageHelper storage = StorageHelper.getInstance();
            if (storage.storageDir == null) {
                storage.initStoragePath();
            }
            // Output goes to trashDir as "<current millis>.mp4". Storage paths are initialised
            // first if storageDir is still null.
            String srcFilePath = storage.trashDir + File.separator + System.currentTimeMillis() + ".mp4";
            int duration = this.remainingSeconds;
            // If the recorder fails to start, an error is shown, the failure is reported and the
            // recorder released. recording stays false, so the UI block below is skipped.
            if (!surface.recording && surface.startRecording(srcFilePath, duration)) {
                try {
                    surface.mediaRecorder.start();
                    surface.recording = true;
                } catch (Exception err) {
                    MessageHelper.showError(surface.getContext().getString(R.string.msg_err_start_media_recorder) + err.getLocalizedMessage());
                    FirebaseCrash.report(err);
                    surface.releaseRecorder();
                }
            }

            if (this.cameraSurface.recording) {
                // Plays the compose view's video tracks during recording only when the setting
                // asks for it. Headset detection uses AudioHelper on Android O and later,
                // otherwise wired or A2DP. A missing AudioManager counts as no headset.
                if (BaseComposeView.hasVideoTracks() && new SettingsStore().isReplayInRecording()) {
                    BaseComposeView composeView = this.composeView;
                    AudioManager audioManager = (AudioManager) BaseApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
                    boolean headsetOn;
                    if (audioManager != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            headsetOn = AudioHelper.isHeadsetConnected(audioManager);
                        } else {
                            headsetOn = audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
                        }
                    } else {
                        headsetOn = false;
                    }
                    composeView.play(headsetOn);
                }

                // The added second is taken back by the immediate run below, so the full duration
                // shows at once. Removing pending callbacks first keeps a single countdown chain.
                ++this.remainingSeconds;
                this.handler.removeCallbacks(this.tickerRunnable);
                this.tickerRunnable.run();
                this.btnStop.setVisibility(View.VISIBLE);
                this.btnRecord.setVisibility(View.GONE);
                this.btnSquareToggle.setVisibility(View.GONE);
                // Only a visible toggle becomes INVISIBLE, so a toggle that is GONE for lack of a
                // second camera stays GONE. stopRecording restores only INVISIBLE ones.
                if (this.btnCameraToggle.getVisibility() == View.VISIBLE) {
                    this.btnCameraToggle.setVisibility(View.INVISIBLE);
                }
                this.menuFooter.findViewById(R.id.btnSnap).setEnabled(false);
                this.menuFooter.findViewById(R.id.btnLoadVideo).setEnabled(false);
                this.headerRecordTime.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless recording. The ticker returns to the chosen duration, and the zeroed
     * count ends any pending tick.
     */
    public final void stopRecording() {
        if (this.cameraSurface.recording) {
            this.cameraSurface.stopRecording();
            this.composeView.enterPreviewMode();
            this.remainingSeconds = 0;
            this.btnStop.setVisibility(View.GONE);
            this.btnRecord.setVisibility(View.VISIBLE);
            if (View.INVISIBLE == this.btnCameraToggle.getVisibility()) {
                this.btnCameraToggle.setVisibility(View.VISIBLE);
            }
            this.menuFooter.findViewById(R.id.btnSnap).setEnabled(true);
            this.menuFooter.findViewById(R.id.btnLoadVideo).setEnabled(true);
            this.updateTickerText();
        }
    }

    /**
     * The activity's square mode is taken from the compose view's isSquareMode after the update,
     * not from the argument.
     */
    private void applySquareMode(boolean squareMode) {
        this.squareCapture = squareMode;
        this.btnSquareToggle.setSelected(squareMode);
        this.composeView.setSquareCapture(squareMode);
        this.activity.setSquareMode(this.composeView.isSquareMode());
    }

    private void focusAt(float x, float y) {
        // The activity's squareOffset is added to y before the point is handed to the camera's
        // focusAt.
        this.cameraSurface.focusAt(x, this.activity.squareOffset + y);
    }

    private void updateTickerText() {
        // Shows the chosen duration, not the time remaining; the countdown writes the remaining
        // time itself while recording.
        this.tvTicker.setText(String.format(Locale.ROOT, "%02d:%02d", this.timerMinutes, this.timerSeconds));
    }
}
