/*
 * Binds a RecordOpController to its layout. The constructor looks up each required view in the
 * source hierarchy and stores the header, footer, timer gallery, buttons, ticker and record-time
 * header in the controller's fields. It also attaches debouncing click listeners that forward to
 * the controller's click methods, and keeps its own reference to every clicked view. unbind clears
 * the controller's view fields and detaches those listeners. It works once: a second call throws
 * IllegalStateException.
 */
package com.ralsato.ghostlens.controllers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralsato.ghostlens.R;

public class RecordOpController_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; a null value is how a repeated unbind is detected.
     */
    private RecordOpController target;

    /**
     * These are the views holding a listener, kept so unbind can detach them after the
     * controller's fields are cleared. The home, load-image, load-video and settings buttons are
     * referenced only here, with no controller field.
     */
    private View viewCameraToggle;
    private View viewFlashToggle;
    private View viewTimer;
    private View viewSettings;
    private View viewTorchToggle;
    private View viewLoadVideo;
    private View viewTicker;
    private View viewSquareToggle;
    private View viewHome;
    private View viewLoadImage;
    private View viewStop;
    private View viewRecord;
    private View viewSnap;

    public RecordOpController_ViewBinding(final RecordOpController target, View source) {
        this.target = target;

        View view;
        // The lookup fails when the id is missing or the view has a different type. The
        // description string names the field in that error.
        target.menuHeader = Utils.findRequiredViewAsType(source, R.id.header_capture, "field 'menuHeader'", ViewGroup.class);
        target.menuFooter = Utils.findRequiredViewAsType(source, R.id.footer_capture, "field 'menuFooter'", ViewGroup.class);
        target.timerGallery = Utils.findRequiredViewAsType(source, R.id.llTimerGallery, "field 'timerGallery'", RecyclerView.class);
        // btnTimer is stored as a plain View, so no cast is needed. The same view receives the
        // listener.
        view = Utils.findRequiredView(source, R.id.btnTimer, "field 'btnTimer' and method 'onClickTimer'");
        target.btnTimer = view;
        viewTimer = view;
        // ButterKnife's debouncing listener ignores clicks that follow too closely after one it
        // has handled, so a rapid double tap reaches onClickTimer once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickTimer();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnSnap, "field 'btnSnap' and method 'onClickSnap'");
        target.btnSnap = view;
        viewSnap = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickSnap();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnRecord, "field 'btnRecord' and method 'onClickRecord'");
        target.btnRecord = view;
        viewRecord = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickRecord();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnStop, "field 'btnStop' and method 'onClickStop'");
        target.btnStop = view;
        viewStop = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickStop();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnFlashToggle, "field 'btnFlashToggle' and method 'onClickFlashToggle'");
        // castView checks the found view against ImageButton and reports the field name if it
        // differs. The uncast view is the one kept for listener removal.
        target.btnFlashToggle = Utils.castView(view, R.id.btnFlashToggle, "field 'btnFlashToggle'", ImageButton.class);
        viewFlashToggle = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                // The flash and torch handlers receive the clicked view; the other handlers take
                // no argument.
                target.onClickFlashToggle(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnTorchToggle, "field 'btnTorchToggle' and method 'onClickTorchToggle'");
        target.btnTorchToggle = Utils.castView(view, R.id.btnTorchToggle, "field 'btnTorchToggle'", ImageButton.class);
        viewTorchToggle = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickTorchToggle(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnCameraToggle, "field 'btnCameraToggle' and method 'onClickCameraToggle'");
        target.btnCameraToggle = Utils.castView(view, R.id.btnCameraToggle, "field 'btnCameraToggle'", ImageButton.class);
        viewCameraToggle = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickCameraToggle();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnSquareToggle, "field 'btnSquareToggle' and method 'onClickSquareToggle'");
        target.btnSquareToggle = Utils.castView(view, R.id.btnSquareToggle, "field 'btnSquareToggle'", ImageButton.class);
        viewSquareToggle = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickSquareToggle();
            }
        });
        view = Utils.findRequiredView(source, R.id.tvTicker, "field 'tvTicker' and method 'onClickTicker'");
        // The ticker is a TextView that also accepts clicks.
        target.tvTicker = Utils.castView(view, R.id.tvTicker, "field 'tvTicker'", TextView.class);
        viewTicker = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickTicker();
            }
        });
        // This header gets no listener, so it has no binding field and is only nulled on the
        // controller.
        target.headerRecordTime = Utils.findRequiredViewAsType(source, R.id.header_record_time, "field 'headerRecordTime'", ViewGroup.class);
        // Only the click method is bound for this id, so the view is remembered by this binding
        // alone.
        view = Utils.findRequiredView(source, R.id.btnHome, "method 'onClickHome'");
        this.viewHome = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickHome();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnLoadImage, "method 'onClickLoadImage'");
        this.viewLoadImage = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickLoadImage();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnLoadVideo, "method 'onClickLoadVideo'");
        this.viewLoadVideo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickLoadVideo();
            }
        });
        // The view with id btnRecSettings forwards to onClickSettings.
        view = Utils.findRequiredView(source, R.id.btnRecSettings, "method 'onClickSettings'");
        this.viewSettings = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickSettings();
            }
        });
    }

    @Override
    public void unbind() {
        // The target is copied to a local before the field is cleared, so its view fields can
        // still be reached below.
        RecordOpController target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Drops the controller's references to the views it was given.
        target.menuHeader = null;
        target.menuFooter = null;
        target.timerGallery = null;
        target.btnTimer = null;
        target.btnSnap = null;
        target.btnRecord = null;
        target.btnStop = null;
        target.btnFlashToggle = null;
        target.btnTorchToggle = null;
        target.btnCameraToggle = null;
        target.btnSquareToggle = null;
        target.tvTicker = null;
        target.headerRecordTime = null;

        // Removing the listeners stops clicks that arrive after unbind from reaching the
        // controller.
        viewCameraToggle.setOnClickListener(null);
        viewCameraToggle = null;
        viewFlashToggle.setOnClickListener(null);
        viewFlashToggle = null;
        viewTimer.setOnClickListener(null);
        viewTimer = null;
        viewSettings.setOnClickListener(null);
        viewSettings = null;
        viewTorchToggle.setOnClickListener(null);
        viewTorchToggle = null;
        viewLoadVideo.setOnClickListener(null);
        viewLoadVideo = null;
        viewTicker.setOnClickListener(null);
        viewTicker = null;
        viewSquareToggle.setOnClickListener(null);
        viewSquareToggle = null;
        viewHome.setOnClickListener(null);
        viewHome = null;
        viewLoadImage.setOnClickListener(null);
        viewLoadImage = null;
        viewStop.setOnClickListener(null);
        viewStop = null;
        viewRecord.setOnClickListener(null);
        viewRecord = null;
        viewSnap.setOnClickListener(null);
        viewSnap = null;
    }
}
