/*
 * Runs the recording screen: a camera preview with a compose view laid over it, chosen by frame
 * category. onCreate picks the frame from the intent, and onStart builds the view and its render
 * thread and installs the record controller. Camera shots, gallery picks, progress and share
 * results come back as EventBus messages, and the handlers for these update the toolbars, dialogs
 * and the blend slider. Picker results are queued in onActivityResult and replayed as messages in
 * onResume. The seek-bar listener classes read and write lastSeekTime and wasPlayingBeforeSeek
 * directly.
 */
package com.ralsato.ghostlens.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.ralsato.ghostlens.AppState;
import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.adapter.Callback;
import com.ralsato.ghostlens.camera.CameraSurface;
import com.ralsato.ghostlens.controllers.FilterOpController;
import com.ralsato.ghostlens.controllers.ProcessOpController;
import com.ralsato.ghostlens.controllers.RecordController;
import com.ralsato.ghostlens.controllers.RecordOpController;
import com.ralsato.ghostlens.gl.FrameFilterUtil;
import com.ralsato.ghostlens.media.ControllerType;
import com.ralsato.ghostlens.media.Effect;
import com.ralsato.ghostlens.media.FrameSourceType;
import com.ralsato.ghostlens.media2.ImageProcessor;
import com.ralsato.ghostlens.payload.CodeMessage;
import com.ralsato.ghostlens.payload.DataMessage;
import com.ralsato.ghostlens.payload.Frame;
import com.ralsato.ghostlens.payload.FrameMessage;
import com.ralsato.ghostlens.payload.ParamBag;
import com.ralsato.ghostlens.payload.Snapshot;
import com.ralsato.ghostlens.render.BaseComposeView;
import com.ralsato.ghostlens.render.Blendable;
import com.ralsato.ghostlens.render.CollageView;
import com.ralsato.ghostlens.render.EffectGestureView;
import com.ralsato.ghostlens.render.RenderThread;
import com.ralsato.ghostlens.render.ShapeEditView;
import com.ralsato.ghostlens.render.SquareBackgroundTask;
import com.ralsato.ghostlens.util.AppRater;
import com.ralsato.ghostlens.util.Dimens;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.ralsato.ghostlens.util.PermissionHelper;
import com.ralsato.ghostlens.util.SettingsStore;
import com.ralsato.ghostlens.util.StorageHelper;
import com.ralsato.ghostlens.util.UriPathResolver;
import com.ralsato.ghostlens.widget.CountdownTickView;
import com.ralsato.ghostlens.widget.LoadingDialog;
import com.ralsato.ghostlens.widget.ProgressDialog;
import com.ralsato.ghostlens.widget.TimedView;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordActivity extends BillingActivity {

    /**
     * Set in onCreate and read in onStart and onResume, so onCreate must run first. It is static,
     * so the last screen created sets it for all of them.
     */
    public static Effect currentFrame;
    /**
     * True only when the intent's frame type extra is 1, a photo frame; then the effect is
     * looked up with getEffect instead of getAvailableEffect.
     */
    public static boolean imageFrame = false;

    public static boolean isImageFrame() {
        return imageFrame;
    }

    @BindView(R.id.mainView)
    RelativeLayout mainView;
    @BindView(R.id.cameraSurface)
    public CameraSurface cameraSurface;

    /**
     * Null until the first onStart builds it, and most methods here use it without a null check.
     */
    protected BaseComposeView mediaController;
    /**
     * Non-null only while a countdown is on screen. Both showOverlay and onBackPressed use it to
     * cancel that countdown.
     */
    private TimedView overlay = null;
    /**
     * Active operation controller; it is swapped only through switchOpController. The three fields
     * below cache one instance of each kind.
     */
    RecordController currentOp = null;
    RecordOpController recordOp = null;
    public ProcessOpController processOp = null;
    FilterOpController filterOp = null;

    /**
     * While non-null, the blend slider edits this sprite instead of the compose view's own blend
     * value.
     */
    Blendable ghostSprite = null;
    public int squareOffset = 0;
    private LoadingDialog loadingDialog = null;

    private GestureDetector gestureDetector;
    @BindView(R.id.toolVideo)
    View toolVideo;
    @BindView(R.id.prgAudio)
    ProgressBar prgAudio;
    @BindView(R.id.rlAudioProgress)
    RelativeLayout rlAudioProgress;
    @BindView(R.id.toolGhost)
    View toolGhost;
    @BindView(R.id.toolGifGhost)
    View toolGifGhost;
    @BindView(R.id.skbVideoPosition)
    SeekBar skbVideoPosition;
    @BindView(R.id.skbGhostSpeed)
    SeekBar skbGhostSpeed;
    @BindView(R.id.skbGhostPosition)
    SeekBar skbGhostPosition;
    @BindView(R.id.blendAlpha)
    SeekBar blendAlpha;
    @BindView(R.id.txtVideoTime)
    TextView txtVideoTime;
    @BindView(R.id.toolAudio)
    View toolAudio;
    @BindView(R.id.btnAudioDelete)
    View btnAudioDelete;
    @BindView(R.id.btnVideoPlay)
    View btnVideoPlay;
    @BindView(R.id.btnVideoPause)
    View btnVideoPause;
    @BindView(R.id.swtGhostLoop)
    Switch swtGhostLoop;

    public RenderThread renderThread;

    /**
     * Written by the seek listeners. It is compared with the clock in updateVideoPosition.
     */
    long lastSeekTime = 0;
    boolean wasPlayingBeforeSeek;

    private ProgressDialog progressDialog = null;
    private View currentToolbar = null;
    // picker results, replayed in onResume()
    private List<Runnable> pendingResults = new LinkedList<>();

    /**
     * Only RESULT_OK results with a non-null URI are queued; cancelled picks are dropped without a
     * message.
     */
    private void queuePickResult(int resultCode, Intent data, int requestCode) {
        if (Activity.RESULT_OK == resultCode) {
            Uri path = data.getData();
            if (null != path) {
                pendingResults.add(new PendingResultRunnable(requestCode, path));
            }
        }
    }

    /**
     * The dialog is created once and reused until dismissLoading drops it, so the next call builds
     * a new one.
     */
    public final void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }

        loadingDialog.show();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * A VISIBLE request becomes GONE when no clip is loaded or the frame holds at most one clip; a
     * total of 1 therefore always hides the slider.
     */
    public final void setBlendVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            if (mediaController.getCurrentCount() == 0 || 1 >= mediaController.getTotalCount()) {
                visibility = View.GONE;
            } else if (ghostSprite == null) {
                // Only the scene value is synced here; with a sprite selected, setGhostSprite has
                // already set the sprite's value.
                blendAlpha.setProgress(mediaController.getBlendValue());
            }
        }

        blendAlpha.setVisibility(visibility);
    }

    private void setGhostSprite(Blendable ghost) {
        this.ghostSprite = ghost;
        // Clearing the sprite gives the slider back to the scene, subject to the same clip-count
        // checks.
        if (ghost == null) {
            setBlendVisibility(View.VISIBLE);
        } else {
            blendAlpha.setProgress(ghost.getBlendValue());
            blendAlpha.invalidate();
            blendAlpha.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The mirror flag turns mode 0 into its mirrored form; a null payload does nothing and shows
     * no loading dialog.
     */
    private void applyPickedImage(Object payload, boolean runMirrorStep, String name) {
        if (payload != null) {
            showLoading();
            Logger.logEvent("video", name, payload.toString());
            // With mirroring on, the result of FrameFilterUtil.mirror(0) is passed in place of the
            // plain mode 0.
            mediaController.addClip(true, payload, runMirrorStep ? FrameFilterUtil.mirror(0) : 0);
        }
    }

    public void showToolbar(View toolbar) {
        // Showing the toolbar that is already current does nothing. Passing null hides the current
        // one and shows none.
        if (toolbar != currentToolbar) {
            if (null != currentOp) {
                // The controller is told about the old and new toolbar before either one's
                // visibility changes.
                currentOp.onViewsChanged(currentToolbar, toolbar);
            }

            if (currentToolbar != null) {
                currentToolbar.setVisibility(View.GONE);
            }
            currentToolbar = toolbar;

            if (currentToolbar != null) {
                currentToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void updateToolbarVisibility() {
        if (BaseComposeView.hasVideoTracks()) {
            // The audio tool is only ever shown here, never hidden; onClickAudioDelete is what
            // hides it.
            if (mediaController.hasBgm()) {
                toolAudio.setVisibility(View.VISIBLE);
            }

            showToolbar(toolVideo);
        } else {
            showToolbar(null);
        }
    }

    public final void hideOverlay() {
        if (null != overlay) {
            mainView.removeView(overlay);
            overlay = null;
        }
    }

    /**
     * A delay of 0 posts the code at once with no countdown. If a countdown is already showing, a
     * second call cancels it without posting.
     */
    public final void showOverlay(int delay, final int code) {
        if (delay == 0) {
            MessageHelper.send(code);
            return;
        }

        if (overlay != null) {
            hideOverlay();
            return;
        }

        overlay = new CountdownTickView(this, delay, new Callback() {
            @Override
            public void onCallbackDone() {
                // The overlay is removed before the code is posted, so a showOverlay call made
                // from that message starts a new countdown rather than cancelling one.
                hideOverlay();
                MessageHelper.send(code);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlay.setLayoutParams(params);
        mainView.addView(overlay);
    }

    public final void pickImageFromGallery(String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.msg_err_no_gallery, Toast.LENGTH_LONG).show();
        }
    }

    public final void pickImage(boolean background) {
        hideOverlay();
        // onActivityResult turns 1003 into message 201 and 1001 into message 200.
        pickImageFromGallery("image/*", background ? 1003 : 1001);
    }

    public final void updateVideoPosition(final int position) {
        // May be called from a non-UI thread, so the bar is updated through the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // skip updates shortly after the user moved the seek bar
                if (position == 0 || lastSeekTime + 300L <= System.currentTimeMillis()) {
                    new StringBuilder("Video position ").append(position);
                    skbVideoPosition.setProgress(position);
                }
            }
        });
    }

    private void updateAudioProgress() {
        long audioDuration = mediaController.getAudioDuration();
        // Nothing changes until background audio is loaded, which means a positive duration.
        if (0L < audioDuration) {
            long videoDuration = mediaController.getVideoDuration();
            int videoProgressWidth = findViewById(R.id.rlVideoProgress).getWidth();
            RelativeLayout.LayoutParams progressLayout = (RelativeLayout.LayoutParams) prgAudio.getLayoutParams();
            // Audio longer than the video gets a bar cut to the video's share of the width. For
            // video 10000, audio 20000 and width 600, the bar is 300 wide with max 10000, and the
            // right margin makes up the rest.
            if (audioDuration > videoDuration) {
                progressLayout.width = (int) (videoProgressWidth * videoDuration / audioDuration);
                prgAudio.setMax((int) videoDuration);
            } else {
                prgAudio.setMax((int) audioDuration);
                progressLayout.width = videoProgressWidth;
            }
            // The right margin equals the unused width, so left margin, bar and right margin add
            // up to the track width; AudioDragListener relies on this when it shifts the bar.
            progressLayout.setMargins(0, progressLayout.topMargin, videoProgressWidth - progressLayout.width, progressLayout.bottomMargin);
            prgAudio.setLayoutParams(progressLayout);
            if (toolVideo.getVisibility() == View.VISIBLE) {
                prgAudio.invalidate();
            }
        }
    }

    public final void setSquareMode(boolean squareMode) {
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mediaController.getLayoutParams();
        RelativeLayout squareView = (RelativeLayout) mainView.findViewById(R.id.rlSquareForeground);

        if (squareMode) {
            int screenSize = Dimens.getWidth();
            int screenHeight = Dimens.getHeight();
            // The view is centred vertically. For a 1080x1920 screen the offset is 420 and the
            // bottom margin 420; for a height of 1921 they are 420 and 421, so the two covers
            // always fill the whole gap.
            squareOffset = (screenHeight - screenSize) / 2;
            layout.setMargins(0, squareOffset, 0, screenHeight - screenSize - squareOffset);

            ImageView coverView = (ImageView) squareView.findViewById(R.id.imgCoverTop);
            RelativeLayout.LayoutParams coverLayout = (RelativeLayout.LayoutParams) coverView.getLayoutParams();
            coverLayout.height = squareOffset;
            coverView.setLayoutParams(coverLayout);

            coverView = (ImageView) squareView.findViewById(R.id.imgCoverBottom);
            coverLayout = (RelativeLayout.LayoutParams) coverView.getLayoutParams();
            coverLayout.height = screenHeight - screenSize - squareOffset;
            coverView.setLayoutParams(coverLayout);

            squareView.setVisibility(View.VISIBLE);
        } else {
            squareOffset = 0;
            layout.setMargins(0, 0, 0, 0);

            squareView.setVisibility(View.GONE);
        }
        mediaController.setLayoutParams(layout);
    }

    public final void stopCapture() {
        // Needs renderThread, which exists only after onStart and becomes null after onDestroy.
        renderThread.callback.onIdle();
    }

    public final void showProgress(int progress) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // Cancelling the dialog ends the capture. The dialog itself stays until message 300 or
            // 301 dismisses it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    stopCapture();
                }
            });
        }
        progressDialog.show();
        progressDialog.progressText.setText(String.valueOf(progress) + "%");
        progressDialog.progressView.setPercent(progress);
    }

    @Override
    public final void onPurchaseStateChanged() {
    }

    public final void showAudioTool() {
        updateAudioProgress();
        toolAudio.setVisibility(View.VISIBLE);
    }

    public final void resetVideoPlayback() {
        btnVideoPlay.setVisibility(View.VISIBLE);
        btnVideoPause.setVisibility(View.INVISIBLE);
        btnAudioDelete.setVisibility(View.VISIBLE);

        mediaController.enterPreviewMode();
    }

    public final void resetVideoSeekBar() {
        if (BaseComposeView.hasVideoTracks()) {
            skbVideoPosition.setMax((int) mediaController.getVideoDuration());
            skbVideoPosition.setProgress(0);
        }
    }

    /**
     * Each controller is created on first request and then reused. An unknown type returns null.
     */
    public final RecordController getOpController(int type) {
        RecordController opController = null;
        switch (type) {
            case ControllerType.RECORD: {
                if (recordOp == null) {
                    recordOp = new RecordOpController(this, mediaController);
                }
                opController = recordOp;
                break;
            }
            case ControllerType.PROCESS: {
                if (processOp == null) {
                    processOp = new ProcessOpController(this, mediaController);
                }
                opController = processOp;
                break;
            }
            case ControllerType.FILTER: {
                if (filterOp == null) {
                    filterOp = new FilterOpController(this, mediaController);
                }
                opController = filterOp;
                break;
            }
        }
        return opController;
    }

    public final void switchOpController(int type) {
        RecordController newOp = getOpController(type);
        if (newOp != currentOp) {
            // Drawing stays paused while the old controller exits and the new one is installed and
            // entered. switchTo gets the old controller before currentOp is overwritten.
            if (mediaController != null) mediaController.pauseDraw();
            if (currentOp != null) currentOp.exitTo(newOp);
            if (mediaController != null) mediaController.setOpController(newOp);
            if (newOp != null) newOp.switchTo(currentOp);
            currentOp = newOp;
            if (mediaController != null) mediaController.resumeDraw();
        }
        // The view's runner is woken even when the controller did not change.
        if (mediaController != null) mediaController.wakeRunner();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each picker request code is turned into the message code that onGenericEvent later
        // handles: 1000 into 204 for audio, 1001 into 200, 1002 into 202, 1003 into 201 and 1005
        // into 203. Any other code goes to BillingActivity.
        switch (requestCode) {
            case 1000: {
                queuePickResult(resultCode, data, 204);
                break;
            }
            case 1001: {
                queuePickResult(resultCode, data, 200);
                break;
            }
            case 1002: {
                queuePickResult(resultCode, data, 202);
                break;
            }
            case 1003: {
                queuePickResult(resultCode, data, 201);
                break;
            }
            case 1005: {
                queuePickResult(resultCode, data, 203);
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A running countdown is cancelled first. After that, back restarts the current
        // controller, and only finishes the screen when no controller is set.
        if (overlay != null) {
            hideOverlay();
        } else {
            if (null == currentOp) {
                super.onBackPressed();
            } else {
                currentOp.start();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registered here and unregistered in onDestroy, so the @Subscribe handlers run for the
        // whole life of the screen.
        EventBus.getDefault().register(this);
        ImageProcessor.getInstance().start();

        int currentId = getIntent().getIntExtra("EXTRA_FRAME_ID", 0);
        int type = getIntent().getIntExtra("EXTRA_FRAME_TYPE", 0);
        imageFrame = (type == 1);
        if (imageFrame) {
            // A frame type of 1 uses getEffect. Any other type, including the default 0, uses
            // getAvailableEffect.
            currentFrame = Effect.getEffect(currentId);
        } else {
            currentFrame = Effect.getAvailableEffect(currentId);
        }

        gestureDetector = new GestureDetector(new AudioDragListener());
        // Views are injected here, so the seek-bar listeners can only be attached after this line.
        ButterKnife.bind(this);
        skbVideoPosition.setOnSeekBarChangeListener(new VideoSeekListener(this));
        skbGhostSpeed.setOnSeekBarChangeListener(new GhostSpeedSeekListener(this));
        skbGhostPosition.setOnSeekBarChangeListener(new GhostPositionSeekListener(this));
    }

    @Override
    protected void onResume() {
        Logger.debug("RecordActivity", "onResume: frame " + currentFrame.name + ", OP " + (null == currentOp ? "null" : currentOp.getClass()));
        super.onResume();

        boolean isMaxBrightness = new SettingsStore().isMaxBrightness();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (isMaxBrightness) {
            lp.screenBrightness = 1.0f; // set the brightness of the screen to max.
        } else {
            lp.screenBrightness = -1.0f; // set the brightness back to default.
        }
        getWindow().setAttributes(lp);

        // Results queued while the screen was away are replayed before the camera restarts, then
        // cleared so they run once.
        for (Runnable result : pendingResults) {
            result.run();
        }
        pendingResults.clear();
        // onPause released the camera; it reopens here while the preview surface is live.
        cameraSurface.onResume();

        if (renderThread != null) {
            renderThread.setSuspended(false);
        }
    }

    @Override
    protected void onPause() {
        Logger.debug("RecordActivity", "onPause");
        super.onPause();

        if (currentOp != null) {
            // The controller is reset and rendering suspended while paused; onResume unsuspends
            // the thread.
            currentOp.reset();
        }

        if (renderThread != null) {
            renderThread.setSuspended(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The compose view and render thread are built once, on the first onStart. Later restarts
        // reuse them.
        if (mediaController == null) {
            switch (RecordActivity.currentFrame.category) {
                case FrameSourceType.SPLIT: {
                    mediaController = new CollageView(this, currentFrame.name);
                    break;
                }
                case FrameSourceType.OVERLAP: {
                    mediaController = new EffectGestureView(this, currentFrame.name);
                    break;
                }
                case FrameSourceType.SHAPE: {
                    mediaController = new ShapeEditView(this, currentFrame.name);
                    break;
                }
                // A category with no matching view, or a frame the view refuses, ends the screen
                // before any render thread starts.
                default: {
                    // unknown frame type
                    finish();
                    return;
                }
            }

            if (!mediaController.handleTap(RecordActivity.currentFrame)) {
                // unknown frame
                Toast.makeText(this, getString(R.string.msg_err_invalid_frame) + RecordActivity.currentFrame.name, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            renderThread = new RenderThread(mediaController);
            renderThread.start();
            // The thread starts first and then becomes the texture listener, so it receives the
            // surface's lifecycle callbacks. The view goes in at child index 1 of the camera
            // surface.
            mediaController.setSurfaceTextureListener(renderThread);
            cameraSurface.addView(mediaController, 1);

            setupBilling();
        }

        // The blend listener is attached and the record controller installed only when no
        // controller is active yet.
        if (null == currentOp) {
            blendAlpha.setOnSeekBarChangeListener(blendSeekListener);
            switchOpController(ControllerType.RECORD);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (renderThread != null) {
            RenderThread thread = renderThread;
            // The exit flag is set and the thread woken under its own lock. The join then waits at
            // most 500 ms, and the field is cleared even if the wait is interrupted.
            synchronized (thread.lock) {
                thread.exitRequested = true;
                thread.lock.notify();
            }
            try {
                renderThread.join(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                renderThread = null;
            }
        }

        if (mediaController != null) {
            BaseComposeView.clearAudio();
        }

        Logger.instance = null;

        super.onDestroy();
    }

    @OnClick(R.id.swtGhostLoop)
    void onClickGhostLoop() {
        mediaController.sendSceneEvent("SPRITE_LOOP", Boolean.valueOf(swtGhostLoop.isChecked()));
    }

    @OnClick(R.id.btnVideoPlay)
    void onClickVideoPlay() {
        mediaController.play(true);
        btnAudioDelete.setVisibility(View.INVISIBLE);
        btnVideoPause.setVisibility(View.VISIBLE);
        btnVideoPlay.setVisibility(View.INVISIBLE);
    }

    @OnClick(R.id.btnVideoPause)
    void onClickVideoPause() {
        mediaController.enterRecordMode();
        btnAudioDelete.setVisibility(View.VISIBLE);
        btnVideoPause.setVisibility(View.INVISIBLE);
        btnVideoPlay.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btnAudioDelete)
    void onClickAudioDelete() {
        mediaController.setBkgndAudio(null);
        toolAudio.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraEvent(FrameMessage message) {
        switch (message.getCode()) {
            // The back camera adds its frame unmirrored, while the front camera mirrors only when
            // the setting is on.
            case 2: {
                applyPickedImage(message.getPayload(), false, "camera_back");
                break;
            }
            case 3: {
                boolean runMirrorStep = new SettingsStore().isMirrorFrontCamera();
                applyPickedImage(message.getPayload(), runMirrorStep, "camera_front");
                break;
            }
            case 1: {
                // recordOp exists here because onStart installs the record controller before any
                // recording can end.
                recordOp.stopRecording();
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGenericEvent(CodeMessage message) {
        switch (message.getCode()) {
            case 0: {
                showPurchaseDialog();
                break;
            }
            case 1: {
                Object payload = message.getPayload();
                // The payload is either the text to show or an Integer string resource id.
                if (payload instanceof String) {
                    Toast.makeText(this, (String) payload, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, ((Integer) payload).intValue(), Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Takes a picture only when the surface allows it, then blocks further captures until
            // the surface sets canCapture again. A camera exception closes the loading dialog and
            // shows the snap error.
            case 100: {
                if (StorageHelper.getInstance().isExternalStorageMounted()) {
                    showLoading();
                    CameraSurface surface = cameraSurface;
                    new StringBuilder("CameraSurface :: captureImage start ")
                            .append(DateFormat.getDateTimeInstance().format(new Date()));
                    if (surface.camera != null) {
                        try {
                            if (surface.canCapture) {
                                new StringBuilder("CameraSurface :: captureImage takePicture ")
                                        .append(DateFormat.getDateTimeInstance().format(new Date()));
                                surface.camera.takePicture(null, null, surface.pictureCallback);
                                surface.canCapture = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissLoading();
                            Toast.makeText(this, R.string.msg_err_snap_image, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, "Please insert SDCARD", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 202: {
                applyPickedImage(message.getPayload(), false, "gallery");
                break;
            }
            case 200:
            case 201: {
                showLoading();
                Object payload = message.getPayload();
                // Both picks load through ImageProcessor, passing 3 for the background pick (201)
                // and 2 otherwise.
                ImageProcessor.getInstance().load(payload, false, 201 == message.getCode() ? 3 : 2);
                break;
            }
            case 203: {
                Uri payload = (Uri) message.getPayload();
                String path = UriPathResolver.resolveFilePath(this, payload);
                // A path must be longer than 4 characters: "a.mp3" passes, "x.gif" passes, "abcd"
                // does not.
                if (path != null && path.length() > 4) {
                    showLoading();
                    mediaController.sendObjectEvent((Object) null, path);
                }
                break;
            }
            case 5: {
                switchOpController(ControllerType.PROCESS);
                break;
            }
            case 101: {
                recordOp.startRecording();
                break;
            }
            case 2: {
                // The payload is the number of clips now loaded. With none loaded the square
                // toggle comes back and the blend slider hides.
                int total = ((Integer) message.getPayload()).intValue();
                View mSquareToggle = findViewById(R.id.btnSquareToggle);
                if (total == 0) {
                    setBlendVisibility(View.GONE);
                    if (mSquareToggle != null) {
                        mSquareToggle.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mSquareToggle != null) {
                        mSquareToggle.setVisibility(View.GONE);
                    }
                    setBlendVisibility(View.VISIBLE);
                }
                // Once the loaded count reaches getTotalCount the camera preview stops; any lower
                // count restarts it.
                if (total == mediaController.getTotalCount()) {
                    cameraSurface.stopPreview();
                } else {
                    cameraSurface.startPreview();
                }
                dismissLoading();
                break;
            }
            case 4: {
                dismissLoading();
                break;
            }
            case 6: {
                setGhostSprite(((Blendable) message.getPayload()));
                break;
            }
            case 204: {
                mediaController.setBkgndAudio((Uri) message.getPayload());
                break;
            }
            case 302: {
                showProgress(((Integer) message.getPayload()).intValue());
                break;
            }
            case 303: {
                stopCapture();
                break;
            }
            case 300:
            case 301: {

                // Video export shows the progress dialog and image export shows the loading
                // dialog, so the one that matches the output is closed.
                boolean isVideo = BaseComposeView.hasVideoTracks();
                if (isVideo) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } else {
                    dismissLoading();
                }
                // Only code 300 with a result URI opens the share chooser. Code 301 just closes
                // the dialog.
                if (300 == message.getCode()) {
                    Uri uri = (Uri) message.getPayload();
                    if (uri != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        if (isVideo) {
                            shareIntent.setType("video/mp4");
                        } else {
                            shareIntent.setType("image/jpeg");
                        }
                        AppRater.startIntent(this, Intent.createChooser(shareIntent, getResources().getText(R.string.dialog_share_image)));
                        AppState.getInstance().shareStarted = true;
                    }
                }
                break;
            }
            case 7: {
                // Resyncs a visible slider from whichever owns the blend value: the sprite if one
                // is selected, otherwise the scene.
                if (blendAlpha.getVisibility() == View.VISIBLE) {
                    if (ghostSprite == null) {
                        blendAlpha.setProgress(mediaController.getBlendValue());
                    } else {
                        blendAlpha.setProgress(ghostSprite.getBlendValue());
                    }
                }
                break;
            }
            case 8: {
                PermissionHelper.requestPermissions(this);
                break;
            }
        }
    }

    /**
     * A null source means loading failed; it logs the type and shows an error, and unknown types
     * are ignored. For type 1, front chooses the front or back tag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImg2EtcEvent(Frame event) {
        String tag;
        // Every failure shows the open-image error, except a camera failure of type 1, which shows
        // the snap error.
        int message = R.string.msg_err_open_image;
        if (null == event.source) {
            dismissLoading();
            switch (event.type) {
                case 1: {
                    tag = "camera_" + (event.front ? "front" : "back");
                    message = R.string.msg_err_snap_image;
                    break;
                }
                case 2: {
                    tag = "gallery";
                    break;
                }
                case 3: {
                    tag = "background";
                    break;
                }
                case 4: {
                    tag = "ghost";
                    break;
                }
                default: {
                    return;
                }
            }

            Logger.logEvent("image", tag, event.title);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            switch (event.type) {
                case 1:
                case 2: {
                    boolean isSelfie = event.front;
                    // Mirroring needs both a front-camera shot and the mirror setting; it changes
                    // the orientation value passed to addClip.
                    boolean runMirrorStep = isSelfie && new SettingsStore().isMirrorFrontCamera();
                    int level = event.orientation;
                    if (runMirrorStep) {
                        level = FrameFilterUtil.mirror(level);
                    }
                    mediaController.addClip(false, event.source, level);
                    break;
                }
                case 3: {
                    // The background is applied as a task queued on the compose view, not added as
                    // a clip.
                    mediaController.queueEvent(new SquareBackgroundTask(mediaController, event.source, event.orientation));
                    break;
                }
                case 4: {
                    mediaController.sendObjectEvent(event.source, event.title);
                    break;
                }
                default: {
                    // An unknown type with a source adds nothing and only closes the loading
                    // dialog.
                    dismissLoading();
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImgLoadEvent(Snapshot snapshot) {
        Bitmap bitmap = snapshot.bitmap;
        // A failed load shows an error. A bitmap is added as a clip with mode 0.
        if (snapshot.bitmap == null) {
            dismissLoading();
            Toast.makeText(this, R.string.msg_err_open_image, Toast.LENGTH_LONG).show();
        } else {
            mediaController.addClip(false, bitmap, 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaEvent(DataMessage message) {
        switch (message.getCode()) {
            // Code 0 resizes the seek bar to the video and the audio bar to match; code 2 reports
            // an audio error and drops the background audio.
            case 0: {
                resetVideoSeekBar();
                updateAudioProgress();
                break;
            }
            case 1: {
                showAudioTool();
                break;
            }
            case 2: {
                Toast.makeText(this, R.string.msg_err_open_audio, Toast.LENGTH_LONG).show();
                mediaController.setBkgndAudio(null);
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpriteEvent(ParamBag event) {
        switch (event.type) {
            case 1: {
                Boolean loop;
                // A map without SPRITE_ALPHA keeps the previous sprite selection.
                Object alpha = event.values == null ? null : event.values.get("SPRITE_ALPHA");
                if (null != alpha) {
                    setGhostSprite(((Blendable) alpha));
                }

                Object values = event.values == null ? null : event.values.get("SPRITE_LOOP");
                // Only a Boolean SPRITE_LOOP marks the sprite as looping. When the value is
                // absent, the loop toolbar is hidden.
                if (values != null && values instanceof Boolean) {
                    loop = ((Boolean) values);
                } else {
                    loop = null;
                }
                if (null != loop) {
                    toolGifGhost.setVisibility(View.VISIBLE);
                    swtGhostLoop.setChecked(loop);
                } else {
                    toolGifGhost.setVisibility(View.GONE);
                }

                Integer speed = event.getInt("SPRITE_SPEED");
                if (null != speed) {
                    // Undoes the offset used by GhostSpeedSeekListener: a speed of -8 sets
                    // progress 0 and a speed of 0 sets progress 8.
                    skbGhostSpeed.setProgress(8 + ((int) speed));
                }

                // The max is set before the progress, so a saved start is not clamped to an older,
                // shorter max. A start of 3 seconds becomes progress 3000.
                skbGhostPosition.setMax((int) mediaController.getVideoDuration());
                Integer time = event.getInt("SPRITE_START_TIME");
                if (null != time) {
                    skbGhostPosition.setProgress(1000 * ((int) time));
                }

                toolGhost.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                setGhostSprite(null);
                toolGifGhost.setVisibility(View.GONE);
                toolGhost.setVisibility(View.GONE);
                break;
            }
        }
    }

    @OnTouch(R.id.prgAudio)
    boolean onTouchBkgAudio(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    SeekBar.OnSeekBarChangeListener blendSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Drags during playback are ignored. Programmatic changes still pass this check.
            if (fromUser && mediaController.isPlaying()) {
                return;
            }
            // A selected sprite takes every change, including setProgress calls from this class.
            // The scene takes only user drags, so syncing the slider from the scene never writes
            // back to it.
            if (ghostSprite != null) {
                ghostSprite.setBlendValue(progress);
            } else if (fromUser && mediaController != null) {
                mediaController.setBlendValue(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Holds a message code and the picked URI until onResume posts them with MessageHelper.
     */
    private static final class PendingResultRunnable implements Runnable {
        private int requestCode;
        private Object payload;

        PendingResultRunnable(int requestCode, Object payload) {
            this.requestCode = requestCode;
            this.payload = payload;
        }

        @Override
        public final void run() {
            MessageHelper.send(requestCode, payload);
        }
    }

    private final class AudioDragListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false while playing makes the detector ignore the rest of the gesture, so
            // the audio bar can only be dragged while stopped.
            return !mediaController.isPlaying();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            ViewGroup.MarginLayoutParams progressLayoutParams = (ViewGroup.MarginLayoutParams) prgAudio.getLayoutParams();
            // Dragging right gives a negative distanceX, which raises the left margin: 100 with
            // distanceX -20 becomes 120.
            int newMargin = progressLayoutParams.leftMargin - ((int) distanceX);
            // The margin is kept within 0 and track width minus bar width, so the bar never leaves
            // the track.
            if (0 > newMargin) {
                newMargin = 0;
            } else if (prgAudio.getWidth() + newMargin > rlAudioProgress.getWidth()) {
                newMargin = rlAudioProgress.getWidth() - prgAudio.getWidth();
            }
            if (newMargin != progressLayoutParams.leftMargin) {
                // The right margin changes by the opposite amount, which keeps the bar's width
                // fixed as it moves.
                progressLayoutParams.setMargins(newMargin, progressLayoutParams.topMargin, progressLayoutParams.rightMargin - (newMargin - progressLayoutParams.leftMargin), progressLayoutParams.bottomMargin);
                prgAudio.setLayoutParams(progressLayoutParams);
                BaseComposeView controller = mediaController;
                // The start is a fraction of the track width: a margin of 120 on a 600-pixel track
                // gives 0.2.
                float position = ((float) newMargin) / rlAudioProgress.getWidth();
                prgAudio.getProgress();
                if (controller.hasBgm()) {
                    controller.setAudioPosition(position);
                }
            }
            return true;
        }
    }
}
