/*
 * Drives the editing stage between capture and export. It switches between normal and square
 * processing, sets clip order (parallel or serial) for multi-track video through the shared
 * MediaController, adjusts edge fuzz with a seek bar, and adds still or animated ghosts and square
 * backgrounds from horizontal galleries. handleTouch records in touchActive whether a
 * single-finger touch selected a scene object. Scroll, fling and scale gestures then move, scale
 * or offset that object through tasks queued on the compose view. switchTo lays out the header and
 * footer for the current media, and exitTo resets mode and edge size only when going back to
 * capture.
 */
package com.ralsato.ghostlens.controllers;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.adapter.AnimatedGhostAdapter;
import com.ralsato.ghostlens.adapter.BackgroundAdapter;
import com.ralsato.ghostlens.adapter.GhostAdapter;
import com.ralsato.ghostlens.media.ControllerType;
import com.ralsato.ghostlens.media.ProcessMode;
import com.ralsato.ghostlens.media2.MediaController;
import com.ralsato.ghostlens.media2.SetAudioModeTask;
import com.ralsato.ghostlens.media2.SetVideoModeTask;
import com.ralsato.ghostlens.render.BaseComposeView;
import com.ralsato.ghostlens.render.GhostTextureLoadTask;
import com.ralsato.ghostlens.render.GifGhostLoadTask;
import com.ralsato.ghostlens.render.RemoveLastClipTask;
import com.ralsato.ghostlens.render.ResetSceneTask;
import com.ralsato.ghostlens.render.TouchMoveTask;
import com.ralsato.ghostlens.render.TouchOffsetTask;
import com.ralsato.ghostlens.render.TouchScaleTask;
import com.ralsato.ghostlens.util.AdController;
import com.ralsato.ghostlens.util.DialogHelper;

/**
 * Editing-stage controller for process mode (normal or square), clip order (parallel or serial),
 * edge fuzz, ghosts and backgrounds. Reset popup items arrive through onMenuItemClick.
 */
public class ProcessOpController extends RecordController implements PopupMenu.OnMenuItemClickListener {
    private final String logTag = "ProcessOpCtrl";
    @BindView(R.id.fuzzySeekBar)
    SeekBar fuzzySeekBar;

    @BindView(R.id.llBackgroundGallery)
    RecyclerView bkgndGallery;

    @BindView(R.id.llGhostGallery)
    RecyclerView ghostGallery;

    @BindView(R.id.llGifGhostGallery)
    RecyclerView gifGhostGallery;

    @BindView(R.id.footer_process)
    LinearLayout menuFooter;

    @BindView(R.id.header_process)
    LinearLayout menuHeader;

    @BindView(R.id.btnAudio)
    View btnAudio;

    @BindView(R.id.btnFuzzy)
    View btnFuzzy;

    @BindView(R.id.btnGhost)
    View btnGhost;

    @BindView(R.id.btnSwitchParallel)
    View btnParallel;

    @BindView(R.id.btnSwitchNormalMode)
    View btnNormal;

    @BindView(R.id.btnReset)
    View btnReset;

    @BindView(R.id.btnSwitchSerialize)
    View btnSerialize;

    @BindView(R.id.btnSwitchSquareMode)
    View btnSquare;

    /**
     * NONE means no mode has been chosen yet, and switchTo then falls back to NORMAL. Once set,
     * the mode survives a round trip to the filter stage.
     */
    private int processMode = ProcessMode.NONE;
    /**
     * Set by handleTouch and read by the gesture handlers and by reset current object in
     * onMenuItemClick.
     */
    private boolean touchActive = false;
    /**
     * Last index picked in the background gallery, including 0 and 1. FilterOpController reads it
     * when it logs square exports.
     */
    public int squareBackground = 0;

    public ProcessOpController(RecordActivity activity, BaseComposeView composeView) {
        super(activity, composeView);
        ButterKnife.bind(this, activity);


        bkgndGallery.setHasFixedSize(true);
        // Index 0 restores the default background and 1 opens an image picker. Indices 2 to 23
        // select preset backgrounds shifted down by one, so index 2 sets background 1 and 23 sets
        // 22. Larger indices are only recorded.
        BackgroundAdapter bkgndAdapter = new BackgroundAdapter(index -> {
                squareBackground = index;
                if (0 == index) {
                    composeView.resetBackground();
                } else if(1 == index) {
                    activity.pickImage(true);
                } else if(index <= 23) {
                    composeView.setSquareBackground(index - 2 + 1);
                }
            });
        bkgndGallery.setAdapter(bkgndAdapter);

        fuzzySeekBar.setOnSeekBarChangeListener(seekListener);

        ghostGallery.setVisibility(View.GONE);
        ghostGallery.setHasFixedSize(true);
        // Index 0 hides the overlay and opens the gallery for any image with request code 1005.
        // Other indices load the matching ghost icon as a texture through a queued task, but only
        // once a scene manager exists.
        GhostAdapter ghostAdapter = new GhostAdapter(index -> {
            if (0 == index) {
                activity.hideOverlay();
                activity.pickImageFromGallery("image/*", 1005);
            } else {
                int iconId = GhostAdapter.getGhostIcon(index);
                if (null != composeView.sceneManager) {
                    composeView.queueEvent(new GhostTextureLoadTask(composeView, iconId));
                }
            }
        });
        ghostGallery.setAdapter(ghostAdapter);

        gifGhostGallery.setVisibility(View.GONE);
        gifGhostGallery.setHasFixedSize(true);
        // Animated ghosts follow the same path without a picker entry, with every index mapping to
        // an icon id.
        AnimatedGhostAdapter gifAdapter = new AnimatedGhostAdapter(index -> {
            int id = AnimatedGhostAdapter.getAnimatedGhostIcon(index);
            if (null != composeView.sceneManager) {
                composeView.queueEvent(new GifGhostLoadTask(composeView, id));
            }
        });
        gifGhostGallery.setAdapter(gifAdapter);
    }

    private void setProcessMode(int pm) {
        processMode = pm;
        // Only SQUARE counts as square, so NORMAL and NONE both select the normal button.
        boolean square = ProcessMode.SQUARE == processMode;
        btnSquare.setSelected(square);
        btnNormal.setSelected(!square);
        composeView.setSquareProcess(square);
        // The activity reads the resulting square mode from composeView, not directly from pm.
        activity.setSquareMode(composeView.isSquareMode());

        // The background gallery is offered only in square mode.
        bkgndGallery.setVisibility(square ? View.VISIBLE : View.GONE);
    }

    private void setProcessType(int state) {
        MediaController controller = MediaController.getInstance();
        // Only a real change does anything. Playback is reset, the shared state is updated, and
        // the same state is posted to both the video thread and the audio thread so both get the
        // new mode.
        if (controller.state != state) {
            activity.resetVideoPlayback();
            controller.state = state;
            controller.videoThread.post(new SetVideoModeTask(controller, state));
            controller.audioThread.post(new SetAudioModeTask(controller, state));
            updateModeButtons(state);
        }
    }

    private void updateModeButtons(int state) {
        // State 0 highlights parallel and any other value highlights serial, matching the 0 and 1
        // passed by the click handlers.
        if (0 == state) {
            btnParallel.setSelected(true);
            btnSerialize.setSelected(false);
        } else {
            btnParallel.setSelected(false);
            btnSerialize.setSelected(true);
        }
    }

    @Override
    public int handleTouch(MotionEvent event) {
        // Cleared on every event, so a multi-finger touch or a touch during playback disables the
        // object gestures. The result is 8 while playing, 7 for a single-finger touch that selects
        // an object, and 0 otherwise.
        touchActive = false;

        int touchRv = 0;
        if (composeView.isPlaying()) {
            touchRv = 8;
        } else if (1 == event.getPointerCount()) {
            touchActive = composeView.selectAt(event.getX(), event.getY());
            if (touchActive) {
                touchRv = 7;
            }
        }

        return touchRv;
    }

    @Override
    public void start() {
        // Only the dialog's negative button acts, and any other button leaves the edit as it is.
        // That branch zeroes the fuzz slider and edge size, resets the scene if one exists, and
        // queues RemoveLastClipTask. It then posts event 0, the same index onMenuItemClick uses
        // for reset everything, and returns to capture.
        DialogHelper.showConfirmDialog(
            activity, R.string.title_confirm, R.string.dialog_back_to_capture,
            new DialogInterface.OnClickListener() {
                @Override public void onClick( DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_NEGATIVE) {
                        // setProgress does not fire the listener when the bar is already at 0, so
                        // the explicit setEdgeSize still guarantees an edge of 0.
                        fuzzySeekBar.setProgress(0);
                        composeView.setEdgeSize(0);
                        if (null != composeView.sceneManager) {
                            composeView.queueEvent(new ResetSceneTask(composeView));
                        }
                        composeView.queueEvent(new RemoveLastClipTask(composeView));
                        composeView.postEvent(0);
                        activity.switchOpController(ControllerType.RECORD);
                    }
                }
            });
    }

    @Override
    public void onViewsChanged(View oldView, View newView) {
        // The animated gallery has no toolbar slot of its own. It appears together with the still
        // ghost gallery, only when there are video tracks, and is hidden when that gallery leaves.
        if (oldView == fuzzySeekBar) {
            btnFuzzy.setSelected(false);
        } else if (oldView == ghostGallery) {
            gifGhostGallery.setVisibility(View.GONE);
            btnGhost.setSelected(false);
        }

        if (newView == fuzzySeekBar) {
            btnFuzzy.setSelected(true);
        } else if (newView == ghostGallery) {
            if (BaseComposeView.hasVideoTracks()) {
                gifGhostGallery.setVisibility(View.VISIBLE);
            }
            btnGhost.setSelected(true);
        }
    }

    @Override
    public void switchTo(RecordController fromController) {
        RecordController recordController = activity.getOpController(ControllerType.RECORD);
        // Arriving from capture, the current slider value is applied as the edge size and the
        // video seek bar is reset. Arriving from a later stage keeps what was set.
        if (recordController == fromController) {
            composeView.setEdgeSize(fuzzySeekBar.getProgress());
            activity.resetVideoSeekBar();
        }

        int visibility = View.VISIBLE;
        // When the record controller is in square mode, the mode buttons are hidden and
        // processMode is forced to NORMAL.
        if (recordController.isSquare()) {
            visibility = View.GONE;
            processMode = ProcessMode.NORMAL;
        }

        // A stored mode is restored only when returning from another stage. Arriving from capture,
        // or with no mode yet, starts in NORMAL. For example, choosing square, visiting the filter
        // stage and coming back restores square.
        if(recordController != fromController && ProcessMode.NONE != processMode) {
            setProcessMode(processMode);
        } else {
            setProcessMode(ProcessMode.NORMAL);
        }

        int stateVisibility = View.VISIBLE;
        // Clip-order buttons need at least two video tracks. With one track they are hidden and
        // their selection is not refreshed.
        if (1 >= MediaController.getInstance().videoSource.getTrackCount()) {
            stateVisibility = View.GONE;
        } else {
            updateModeButtons(MediaController.getInstance().state);
        }

        // The header is hidden only when both button groups are hidden. In the else branch unequal
        // visibilities mean exactly one group is hidden, so the gap between groups shows only when
        // both are visible.
        if (View.VISIBLE != visibility && View.VISIBLE != stateVisibility) {
            menuHeader.setVisibility(View.GONE);
        } else {
            menuHeader.setVisibility(View.VISIBLE);
            btnNormal.setVisibility(visibility);
            btnSquare.setVisibility(visibility);
            btnParallel.setVisibility(stateVisibility);
            btnSerialize.setVisibility(stateVisibility);

            View separate = menuHeader.findViewById(R.id.spcProcessGap);
            if (visibility != stateVisibility) {
                separate.setVisibility(View.GONE);
            } else {
                separate.setVisibility(View.VISIBLE);
            }
        }

        if (BaseComposeView.hasVideoTracks()) {
            // The footer weight sum is 6 with the audio button and 5 without it, matching whether
            // that button is shown.
            menuFooter.setWeightSum(6.0f);
            menuFooter.requestLayout();

            btnAudio.setVisibility(View.VISIBLE);
            // The audio tool opens right away when background music is already set.
            if (composeView.hasBgm()) {
                activity.showAudioTool();
            }
        } else {
            menuFooter.setWeightSum(5.0f);
            menuFooter.requestLayout();
            btnAudio.setVisibility(View.GONE);
        }

        // Edge fuzz can only be used once the compose view reports ready.
        btnFuzzy.setEnabled(composeView.isReady());

        menuFooter.setVisibility(View.VISIBLE);
        activity.updateToolbarVisibility();
        showAd();
    }

    @Override
    public boolean onScroll(float dx, float dy) {
        // Gestures are consumed only after handleTouch has selected an object. Otherwise false is
        // returned so other handlers can use them.
        if (!touchActive) {
            return false;
        }
        if (null != composeView.sceneManager) {
            // Scroll deltas are negated before being queued as a move of the selected object.
            composeView.queueEvent(new TouchMoveTask(composeView, -dx, -dy));
        }
        return true;
    }

    @Override
    public boolean onFling(float velocity) {
        if (!touchActive) {
            return false;
        }
        if (null != composeView.sceneManager) {
            // Fling velocity becomes a scale task, and onScale's delta is negated into an offset
            // task, both queued only when a scene manager exists.
            composeView.queueEvent(new TouchScaleTask(composeView, velocity));
        }
        return true;
    }

    @Override
    public boolean onScale(float delta) {
        if (!touchActive) {
            return false;
        }
        if (null != composeView.sceneManager) {
            composeView.queueEvent(new TouchOffsetTask(composeView, -delta));
        }
        return true;
    }

    @Override
    public void onOptionsChanged(final BaseComposeView composeView) {
        composeView.drawOverlay();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Reset items map to event indices 0 to 3. Reset current object posts 3 when a touch has
        // selected an object and 4 otherwise. Unknown ids return false and post nothing.
        int eventIndex = 0;
        switch (item.getItemId()) {
        case R.id.itemResetEverything:
            eventIndex = 0;
            break;
        case R.id.itemResetLayout:
            eventIndex = 1;
            break;
        case R.id.itemResetAllGhosts:
            eventIndex = 2;
            break;
        case R.id.itemResetCurrentObject:
            if (touchActive) {
                eventIndex = 3;
            } else {
                eventIndex = 4;
            }
            break;
        default:
            return false;
        }
        composeView.postEvent(eventIndex);
        return true;
    }

    @Override
    public int getMode() {
        return ControllerType.PROCESS;
    }

    @Override
    public void exitTo(RecordController to) {
        activity.resetVideoPlayback();
        activity.showToolbar(null);

        RecordController recordController = activity.getOpController(ControllerType.RECORD);
        // Only going back to capture resets mode and edge size. Moving on to the filter stage
        // keeps them, and switchTo relies on that when it restores the mode.
        if (to == recordController) {
            setProcessMode(ProcessMode.NORMAL);
            composeView.setEdgeSize(0);
        }

        // Both bars and the background gallery are hidden whichever stage comes next.
        menuHeader.setVisibility(View.GONE);
        menuFooter.setVisibility(View.GONE);
        bkgndGallery.setVisibility(View.GONE);

        if(null != composeView.sceneManager) {
            // The scene manager's selection is cleared (on the render thread) when this stage is
            // left.
            composeView.sceneManager.postSetCurrent(null);
        }
    }

    @Override
    void showAd() {
        // With video, placement 4 is shown and its callback then requests placement 6. Photos
        // request placement 4 only.
        if (BaseComposeView.hasVideoTracks()) {
            AdController.getInstance().show(
                activity, 4, true, () ->
                AdController.getInstance().show(
                activity, 6, true, null));
        } else {
            AdController.getInstance().show(
                activity, 4, false, null);
        }
    }

    @Override
    public boolean isSquare() {
        // FilterOpController uses this to decide whether to log the square background.
        return ProcessMode.SQUARE == processMode;
    }


    /**
     * Fires on user drags and on programmatic changes alike, so every new progress value becomes
     * the edge size at once.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            composeView.setEdgeSize(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @OnClick
    void onClickAudio() {
        // Opens the picker for any audio file with request code 1000.
        activity.pickImageFromGallery("audio/*", 1000);
    }

    @OnClick
    void onClickBack() {
        start();
    }

    @OnClick
    void onClickFuzzy() {
        // Acts as a toggle. With the button selected the fuzz slider is showing, so
        // updateToolbarVisibility is called; otherwise the slider becomes the toolbar view and
        // onViewsChanged selects the button.
        if (btnFuzzy.isSelected()) {
            activity.updateToolbarVisibility();
        } else {
            activity.showToolbar(fuzzySeekBar);
        }
    }

    @OnClick
    void onClickGhost() {
        if (btnGhost.isSelected()) {
            activity.updateToolbarVisibility();
        } else {
            activity.showToolbar(ghostGallery);
        }
    }

    @OnClick
    void onClickNext() {
        activity.switchOpController(ControllerType.FILTER);
    }

    @OnClick
    void onClickNormalMode() {
        setProcessMode(ProcessMode.NORMAL);
    }

    @OnClick
    void onClickParallel() {
        // 0 is parallel clip order, and onClickSerialize passes 1 for serial.
        setProcessType(0);
    }

    @OnClick
    void onClickReset() {
        // Reset choices come from the popup_reset menu and return through onMenuItemClick.
        PopupMenu popup = new PopupMenu(activity, btnReset);
        popup.setOnMenuItemClickListener(this);
        MenuInflater mi = popup.getMenuInflater();
        mi.inflate(R.menu.popup_reset, popup.getMenu());
        popup.show();
    }

    @OnClick
    void onClickSerialize() {
        setProcessType(1);
    }

    @OnClick
    void onClickSquareMode() {
        setProcessMode(ProcessMode.SQUARE);
    }
}
