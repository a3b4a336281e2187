/*
 * Binds the record layout's views to RecordActivity's fields and routes the audio bar's touches
 * and four buttons' clicks to the activity's handler methods. The constructor needs a source view
 * that already holds the inflated layout, because each view is looked up by id there. unbind
 * reverses the work: it first nulls the activity's view fields, then detaches each listener
 * through the references kept here. A second unbind throws, because the first one clears target.
 */
package com.ralsato.ghostlens.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.camera.CameraSurface;

/**
 * Binds the record screen's views and its click and touch handlers onto the activity's fields;
 * the fields keep each listened view so unbind can detach the listeners.
 */
public class RecordActivity_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind, so a null target marks the binding as already released.
     */
    private RecordActivity target;

    /**
     * These references are kept apart from the activity's fields because unbind nulls those fields
     * before it removes the listeners.
     */
    private View viewAudioProgress;
    private View viewAudioDelete;
    private View viewVideoPlay;
    private View viewVideoPause;
    private View viewGhostLoop;

    public RecordActivity_ViewBinding(final RecordActivity target, View source) {
        this.target = target;

        // Scratch reference, reused for each view that gets both a field and a listener.
        View view;
        // The quoted text names the field in the error raised when the id is absent or the view is
        // of another class.
        target.mainView = Utils.findRequiredViewAsType(source, R.id.mainView, "field 'mainView'", RelativeLayout.class);
        target.cameraSurface = Utils.findRequiredViewAsType(source, R.id.cameraSurface, "field 'cameraSurface'", CameraSurface.class);
        target.toolVideo = Utils.findRequiredView(source, R.id.toolVideo, "field 'toolVideo'");
        // The audio bar is both a field and the source of the drag gestures.
        view = Utils.findRequiredView(source, R.id.prgAudio, "field 'prgAudio' and method 'onTouchBkgAudio'");
        target.prgAudio = Utils.castView(view, R.id.prgAudio, "field 'prgAudio'", ProgressBar.class);
        viewAudioProgress = view;
        // The activity's return value is passed straight back, so its handler decides whether it
        // takes the gesture; returning true keeps the following move and up events coming to it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onTouchBkgAudio(v, event);
            }
        });
        target.rlAudioProgress = Utils.findRequiredViewAsType(source, R.id.rlAudioProgress, "field 'rlAudioProgress'", RelativeLayout.class);
        target.toolGhost = Utils.findRequiredView(source, R.id.toolGhost, "field 'toolGhost'");
        target.toolGifGhost = Utils.findRequiredView(source, R.id.toolGifGhost, "field 'toolGifGhost'");
        target.skbVideoPosition = Utils.findRequiredViewAsType(source, R.id.skbVideoPosition, "field 'skbVideoPosition'", SeekBar.class);
        target.skbGhostSpeed = Utils.findRequiredViewAsType(source, R.id.skbGhostSpeed, "field 'skbGhostSpeed'", SeekBar.class);
        target.skbGhostPosition = Utils.findRequiredViewAsType(source, R.id.skbGhostPosition, "field 'skbGhostPosition'", SeekBar.class);
        target.blendAlpha = Utils.findRequiredViewAsType(source, R.id.blendAlpha, "field 'blendAlpha'", SeekBar.class);
        target.txtVideoTime = Utils.findRequiredViewAsType(source, R.id.txtVideoTime, "field 'txtVideoTime'", TextView.class);
        target.toolAudio = Utils.findRequiredView(source, R.id.toolAudio, "field 'toolAudio'");
        view = Utils.findRequiredView(source, R.id.btnAudioDelete, "field 'btnAudioDelete' and method 'onClickAudioDelete'");
        target.btnAudioDelete = view;
        viewAudioDelete = view;
        // DebouncingOnClickListener ignores further clicks until a reset it posts runs on the main
        // thread, so a fast double tap reaches onClickAudioDelete once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickAudioDelete();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnVideoPlay, "field 'btnVideoPlay' and method 'onClickVideoPlay'");
        target.btnVideoPlay = view;
        viewVideoPlay = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickVideoPlay();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnVideoPause, "field 'btnVideoPause' and method 'onClickVideoPause'");
        target.btnVideoPause = view;
        viewVideoPause = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickVideoPause();
            }
        });
        // The loop switch is cast to android.widget.Switch, so the layout must declare that class.
        view = Utils.findRequiredView(source, R.id.swtGhostLoop, "field 'swtGhostLoop' and method 'onClickGhostLoop'");
        target.swtGhostLoop = Utils.castView(view, R.id.swtGhostLoop, "field 'swtGhostLoop'", Switch.class);
        viewGhostLoop = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickGhostLoop();
            }
        });
    }

    /**
     * Order matters: the activity's fields are nulled first, then listeners are removed through
     * this object's own view references, which are still set at that point.
     */
    @Override
    public void unbind() {
        RecordActivity target = this.target;
        // A repeated call fails here instead of dereferencing the already nulled view references
        // below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mainView = null;
        target.cameraSurface = null;
        target.toolVideo = null;
        target.prgAudio = null;
        target.rlAudioProgress = null;
        target.toolGhost = null;
        target.toolGifGhost = null;
        target.skbVideoPosition = null;
        target.skbGhostSpeed = null;
        target.skbGhostPosition = null;
        target.blendAlpha = null;
        target.txtVideoTime = null;
        target.toolAudio = null;
        target.btnAudioDelete = null;
        target.btnVideoPlay = null;
        target.btnVideoPause = null;
        target.swtGhostLoop = null;

        // Removing the listeners drops the anonymous classes that capture the activity, so a view
        // that outlives it no longer calls into it.
        viewAudioProgress.setOnTouchListener(null);
        viewAudioProgress = null;
        viewAudioDelete.setOnClickListener(null);
        viewAudioDelete = null;
        viewVideoPlay.setOnClickListener(null);
        viewVideoPlay = null;
        viewVideoPause.setOnClickListener(null);
        viewVideoPause = null;
        viewGhostLoop.setOnClickListener(null);
        viewGhostLoop = null;
    }
}
