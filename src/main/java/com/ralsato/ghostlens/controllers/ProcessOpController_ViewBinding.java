/*
 * Connects a ProcessOpController to the views of an inflated layout and later disconnects it. The
 * constructor looks up each view by id, stores it in the controller's field and attaches a
 * debouncing click listener that calls the matching handler. Each view with a listener is also
 * kept in a field here, so unbind can detach every listener after the controller's fields are
 * cleared. The back and next buttons exist only here, because they have a handler but no
 * controller field. The binding is built once and unbound once; the target field doubles as the
 * "still bound" flag.
 */
package com.ralsato.ghostlens.controllers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralsato.ghostlens.R;

public class ProcessOpController_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, so a second unbind call can detect that the bindings are gone.
     */
    private ProcessOpController target;
    /**
     * The fields holding clickable views are kept so that unbind can remove the listeners, which
     * capture the target and would otherwise keep it reachable.
     */
    private View audioButton;
    private View fuzzyButton;
    private View ghostButton;
    private View normalModeButton;
    private View squareModeButton;

    public ProcessOpController_ViewBinding(final ProcessOpController target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent from source, and the quoted text names the field
        // in that error; the typed variant also casts the view to the given class.
        target.menuHeader = Utils.findRequiredViewAsType(source, R.id.header_process, "field 'menuHeader'", LinearLayout.class);
        target.menuFooter = Utils.findRequiredViewAsType(source, R.id.footer_process, "field 'menuFooter'", LinearLayout.class);

        target.fuzzySeekBar = Utils.findRequiredViewAsType(source, R.id.fuzzySeekBar, "field 'fuzzySeekBar'", SeekBar.class);

        View view = Utils.findRequiredView(source, R.id.btnAudio, "field 'btnAudio' and method 'onClickAudio'");
        target.btnAudio = view;
        this.audioButton = view;
        // ButterKnife's debouncing listener shares one enabled flag across every such listener, so
        // after a click on any of these buttons further clicks are dropped until the main thread
        // re-enables it.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                // The anonymous listener captures the final target parameter directly rather than
                // this.target, so the click still reaches the controller without reading the
                // binding's field.
                target.onClickAudio();
            }
        });

        view = Utils.findRequiredView(source, R.id.btnFuzzy, "field 'btnFuzzy' and method 'onClickFuzzy'");
        target.btnFuzzy = view;
        this.fuzzyButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickFuzzy();
            }
        });

        view = Utils.findRequiredView(source, R.id.btnGhost, "field 'btnGhost' and method 'onClickGhost'");
        target.btnGhost = view;
        this.ghostButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickGhost();
            }
        });

        view = Utils.findRequiredView(source, R.id.btnSwitchNormalMode, "field 'btnNormal' and method 'onClickNormalMode'");
        target.btnNormal = view;
        this.normalModeButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickNormalMode();
            }
        });

        view = Utils.findRequiredView(source, R.id.btnSwitchSquareMode, "field 'btnSquare' and method 'onClickSquareMode'");
        target.btnSquare = view;
        this.squareModeButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickSquareMode();
            }
        });

        view = Utils.findRequiredView(source, R.id.btnSwitchParallel, "field 'btnParallel' and method 'onClickParallel'");
        target.btnParallel = view;
        this.parallelButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickParallel();
            }
        });

        view = Utils.findRequiredView(source, R.id.btnSwitchSerialize, "field 'btnSerialize' and method 'onClickSerialize'");
        target.btnSerialize = view;
        this.serializeButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickSerialize();
            }
        });

        view = Utils.findRequiredView(source, R.id.btnReset, "field 'btnReset' and method 'onClickReset'");
        target.btnReset = view;
        this.resetButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickReset();
            }
        });

        // The three galleries must be RecyclerViews; a view of another type under these ids fails
        // the typed lookup.
        target.ghostGallery = Utils.findRequiredViewAsType(source, R.id.llGhostGallery, "field 'ghostGallery'", RecyclerView.class);
        target.gifGhostGallery = Utils.findRequiredViewAsType(source, R.id.llGifGhostGallery, "field 'gifGhostGallery'", RecyclerView.class);
        target.bkgndGallery = Utils.findRequiredViewAsType(source, R.id.llBackgroundGallery, "field 'bkgndGallery'", RecyclerView.class);

        // Back has a handler but no controller field, so the view is stored only in backButton for
        // later unbinding.
        view = Utils.findRequiredView(source, R.id.btnProcessBack, "method 'onClickBack'");
        this.backButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickBack();
            }
        });

        // Next is bound the same way as back: a click handler with no controller field.
        view = Utils.findRequiredView(source, R.id.btnProcessNext, "method 'onClickNext'");
        this.nextButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClickNext();
            }
        });
    }

    private View parallelButton;
    private View serializeButton;
    private View resetButton;
    private View backButton;
    private View nextButton;

    @Override
    public void unbind() {
        // Copying target to a local and nulling the field first makes any later unbind call hit
        // the exception below.
        ProcessOpController target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the controller's fields drops its references to the views, so the controller no
        // longer holds the view hierarchy.
        target.menuHeader = null;
        target.menuFooter = null;
        target.fuzzySeekBar = null;
        target.btnAudio = null;
        target.btnFuzzy = null;
        target.btnGhost = null;
        target.btnNormal = null;
        target.btnSquare = null;
        target.btnParallel = null;
        target.btnSerialize = null;
        target.btnReset = null;
        target.ghostGallery = null;
        target.gifGhostGallery = null;
        target.bkgndGallery = null;

        // Each listener is removed before its reference is dropped; otherwise the view would keep
        // the listener, and through it the controller, alive.
        audioButton.setOnClickListener(null);
        audioButton = null;
        fuzzyButton.setOnClickListener(null);
        fuzzyButton = null;
        ghostButton.setOnClickListener(null);
        ghostButton = null;
        normalModeButton.setOnClickListener(null);
        normalModeButton = null;
        squareModeButton.setOnClickListener(null);
        squareModeButton = null;
        parallelButton.setOnClickListener(null);
        parallelButton = null;
        serializeButton.setOnClickListener(null);
        serializeButton = null;
        resetButton.setOnClickListener(null);
        resetButton = null;
        backButton.setOnClickListener(null);
        backButton = null;
        nextButton.setOnClickListener(null);
        nextButton = null;
    }
}
