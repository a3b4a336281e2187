/*
 * Drives the export stage of the recording screen, where the user picks a color filter from a
 * horizontal gallery, an output size and, outside square mode, a rotation, then starts the export.
 * switchTo prepares the stage by clearing the filter, restoring the saved size for the current
 * media kind and showing ads, and exitTo undoes that UI state. Size choices go through applySize,
 * which derives pixel dimensions from the size table and a display ratio and queues the resize.
 * The popup listener also saves size choices. onOptionsChanged draws the overlay when no filter is
 * set, and otherwise blends the export sprite over the frame.
 */
package com.ralsato.ghostlens.controllers;

import android.opengl.GLES20;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralsato.ghostlens.AppState;
import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.ad.AdBanner;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.adapter.FilterAdapter;
import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.filters.FilterFactory;
import com.ralsato.ghostlens.gl.FilterRenderer;
import com.ralsato.ghostlens.media.ControllerType;
import com.ralsato.ghostlens.media2.AudioDecoder;
import com.ralsato.ghostlens.media2.CodecConfig;
import com.ralsato.ghostlens.media2.MediaController;
import com.ralsato.ghostlens.render.BaseComposeView;
import com.ralsato.ghostlens.render.ResizeTask;
import com.ralsato.ghostlens.util.AdController;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.SettingsStore;
import com.ralsato.ghostlens.util.SizeTable;
import com.ralsato.ghostlens.widget.VolumeDialog;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Export-stage controller: picks a filter, an output size and a rotation, and hands off to the
 * render thread on "next". Popup menu clicks arrive through onMenuItemClick.
 */
public class FilterOpController extends RecordController implements PopupMenu.OnMenuItemClickListener {
    /**
     * These views are filled by ButterKnife.bind in the constructor. btnFilter's selected state
     * tracks whether filterGallery is the toolbar view being shown, and onViewsChanged keeps it in
     * sync.
     */
    @BindView(R.id.btnFilterFilter)
    View btnFilter;

    @BindView(R.id.btnFilterSize)
    View btnSize;

    @BindView(R.id.btnFilterVolume)
    View btnVolume;

    @BindView(R.id.llFilterGallery)
    RecyclerView filterGallery;

    @BindView(R.id.footer_filter)
    View menuFooter;

    private FilterAdapter filterAdapter;
    /**
     * True only between switchTo and exitTo. The banner's load callback reads it, so an ad that
     * finishes loading after the stage is left stays hidden.
     */
    private boolean filterShown = false;
    /**
     * Index of the size currently applied, or -1 before the first applySize. onClickSize checks
     * the matching popup item, and onMenuItemClick ignores a click on it.
     */
    private int selectedSize = -1;
    /**
     * Stays null when ads are disabled or banner creation throws, so every use checks for null
     * first.
     */
    private AdBanner adView = null;

    public FilterOpController(RecordActivity activity, BaseComposeView composeView) {
        super(activity, composeView);
        ButterKnife.bind(this, activity);

        filterGallery = (RecyclerView) activity.findViewById(R.id.llFilterGallery);
        filterGallery.setVisibility(View.GONE);
        LinearLayoutManager lm = new LinearLayoutManager(activity);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterGallery.setLayoutManager(lm);
        filterGallery.setHasFixedSize(true);

        // Gallery position 0 means no filter. Any other position p maps to factory index p - 1, so
        // position 3 creates filter 2.
        filterAdapter = new FilterAdapter(position -> {
                composeView.setFilter(
                    0 >= position ? null : FilterFactory.createFilter(
                    position - 1, BaseApplication.getContext()));
            });

        filterGallery.setAdapter(filterAdapter);

        if (AppState.getInstance().isAdsEnabled()) {
            try {
                // The callback shows the ad only while filterShown is set, which covers a banner
                // that loads before or after switchTo runs.
                adView = new AdBanner(activity, ad -> {
                        if (filterShown) {
                            ad.show();
                        }
                    });
            } catch (Exception e) {
                // A creation failure is logged and reported but not rethrown, so the stage stays
                // usable without a banner.
                Logger.error("FilterOp", "Create AD failed!");
                FirebaseCrash.report(e);

                adView = null;
            }
        }
    }

    /**
     * sizeIndex is an index into the size table. It is stored so the size popup can mark the
     * current entry, and for video it also sets the bitrate level.
     */
    private void applySize(int sizeIndex) {
        // Stored before the lookup, so the popup and the duplicate check see the new index even
        // though the resize itself runs later.
        selectedSize = sizeIndex;
        SizeTable sizeTable = BaseComposeView.hasVideoTracks() ?
            SizeTable.VIDEO_SIZES : SizeTable.PHOTO_SIZES;

        int h;
        float displayRatio;
        // Square mode forces a 1:1 ratio, so width and height come from the table row as if the
        // frame were square.
        if (composeView.isSquareMode()) {
            displayRatio = 1.0f;
        } else {
            displayRatio = FilterConfig.getDisplayRatio();
        }
        int w = sizeTable.getWidth(sizeIndex, displayRatio);
        h = sizeTable.getHeight(sizeIndex, displayRatio);
        // Resizing is queued on the compose view rather than done inline, so it runs on the
        // render thread.
        composeView.queueEvent(new ResizeTask(composeView, w, h));
        // For video the same index also sets the codec bitrate level, so size row 2 also selects
        // bitrate level 2.
        if (BaseComposeView.hasVideoTracks()) {
            CodecConfig.setBitrateLevel(sizeIndex);
        }
    }

    @Override
    public int handleTouch(MotionEvent event) {
        // Returns the fixed code 8 for every event without looking at its contents.
        return 8;
    }

    @Override
    public void start() {
        // While an export is running, back stops the capture instead of leaving the stage;
        // otherwise it returns to the process stage.
        if(composeView.exporting) {
            activity.stopCapture();
        } else {
            activity.switchOpController(ControllerType.PROCESS);
        }
    }

    @Override
    public void onViewsChanged(View oldView, View newView) {
        // When the filter gallery leaves the toolbar, its highlight goes back to position 0 and
        // the button is unselected. Showing the gallery selects the button, which onClickFilter
        // uses as its toggle state.
        if (oldView == filterGallery) {
            filterAdapter.setSelectedPosition(0);
            btnFilter.setSelected(false);
        }

        if (newView == filterGallery) {
            btnFilter.setSelected(true);
        }
    }

    @Override
    public void switchTo(RecordController fromController) {
        filterShown = true;

        // Entering the stage hides the blend controls and starts with no filter, whatever was
        // chosen on an earlier visit.
        activity.setBlendVisibility(View.GONE);
        activity.updateToolbarVisibility();
        composeView.setFilter(null);
        menuFooter.setVisibility(View.VISIBLE);

        // Volume can only be adjusted when the composition has audio tracks.
        btnVolume.setEnabled(BaseComposeView.hasAudioTracks());

        // The saved size index is kept separately for video and for images, and 0 is used when
        // none has been saved.
        SettingsStore prefs = new SettingsStore();
        if (BaseComposeView.hasVideoTracks()) {
            applySize(prefs.getInt(SettingsStore.EXPORT_VIDEO_SIZE, 0));
        } else {
            applySize(prefs.getInt(SettingsStore.EXPORT_IMAGE_SIZE, 0));
        }

        // Asks AdController to show placement 5.
        showAd();

        // The banner may already be loaded from an earlier visit, so it is shown here as well as
        // from its load callback.
        if (AppState.getInstance().isAdsEnabled()) {
            if (null != adView) {
                adView.show();
            }
        }
    }

    @Override
    public void onOptionsChanged(final BaseComposeView composeView) {
        // With no filter the regular overlay is drawn. With a filter only the export sprite is
        // drawn, and only if one exists.
        if (composeView.filter == null) {
            composeView.drawOverlay();
        } else {
            if(null != composeView.exportSprite) {
                final int[] srcRGB = new int[2];
                // Color blending adds the source at full weight over the destination scaled by one
                // minus source alpha, as used for premultiplied colors, while alpha values are
                // simply summed.
                srcRGB[0] = GLES20.GL_ONE;
                srcRGB[1] = GLES20.GL_ONE_MINUS_SRC_ALPHA;
                int[] srcAlpha = new int[2];
                srcAlpha[0] = GLES20.GL_ONE;
                srcAlpha[1] = GLES20.GL_ONE;
                GLES20.glBlendFuncSeparate(
                    srcRGB[0], srcRGB[1], srcAlpha[0], srcAlpha[1]);
                GLES20.glEnable(GLES20.GL_BLEND);
                FilterRenderer.getPainter(1).draw(
                    composeView.exportSprite, FilterConfig.projectionMatrix);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Rotation items toggle. Clicking an unchecked item sets plus or minus 90 degrees, and
        // clicking the checked one leaves rotation at 0. Ids 100 and 101 are taken by these items,
        // and every other id is treated as a size index.
        int rotation = 0;
        switch (item.getItemId()) {
        case 101:
            if (!item.isChecked()) {
                rotation = 90;
            }
            composeView.setExportRotation(rotation);
            break;
        case 100:
            if (!item.isChecked()) {
                rotation = -90;
            }
            composeView.setExportRotation(rotation);
            break;
        default:
            int index = item.getItemId();
            // Picking the current size again does nothing, so no resize is queued and nothing is
            // saved.
            if(index == selectedSize) {
                break;
            }
            applySize(index);
            // The choice is saved under the key for the current media kind, so switchTo restores
            // it on the next visit.
            SettingsStore prefs = new SettingsStore();
            if (BaseComposeView.hasVideoTracks()) {
                prefs.putInt2(SettingsStore.EXPORT_VIDEO_SIZE, index);
            } else {
                prefs.putInt2(SettingsStore.EXPORT_IMAGE_SIZE, index);
            }
            prefs.apply();
            break;
        }

        // Every click is reported as handled.
        return true;
    }

    @Override
    public int getMode() {
        return ControllerType.FILTER;
    }

    @Override
    public void exitTo(RecordController to) {
        // Leaving undoes what switchTo set up: playback is reset, the toolbar is cleared, the
        // blend controls are shown again and the filter is removed.
        activity.resetVideoPlayback();
        activity.showToolbar(null);
        activity.setBlendVisibility(View.VISIBLE);

        menuFooter.setVisibility(View.GONE);

        filterAdapter.setSelectedPosition(0);
        composeView.setFilter(null);
        // Cleared so a banner that loads later is not shown by its callback.
        filterShown = false;
        if (null != adView && null != adView.bannerView) {
            adView.bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    void showAd() {
        AdController.getInstance().show(
            activity, 5,
            BaseComposeView.hasVideoTracks(), null);
    }


    @OnClick
    void onClickBack() {
        start();
    }

    @OnClick
    void onClickFilter() {
        // Acts as a toggle. A selected button means the gallery is showing, so only
        // updateToolbarVisibility is called; otherwise the gallery is put in the toolbar.
        if (btnFilter.isSelected()) {
            activity.updateToolbarVisibility();
        } else {
            activity.showToolbar(filterGallery);
        }
    }

    @OnClick
    void onClickNext() {
        // Video exports show a progress indicator starting at 0, while images show a loading view.
        if (BaseComposeView.hasVideoTracks()) {
            activity.showProgress(0);
        } else {
            activity.showLoading();
        }
        // Just reports usage
        if(null != activity.processOp && activity.processOp.isSquare()) {
            int background = activity.processOp.squareBackground;
            if (Logger.analytics == null) {
                String.valueOf(background);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("content", background);
                Logger.analytics.logEvent("square_bkgnd", bundle);
            }
        }

        // Rendering starts by calling the render thread's surface-ready callback directly with its
        // current target and renderer.
        activity.renderThread.callback.onSurfaceReady(
            activity.renderThread.renderTarget, activity.renderThread.renderer);
    }

    @OnClick
    void onClickSize() {
        PopupMenu popup = new PopupMenu(activity, btnSize);

        // Uses the same table choice as applySize, so item i describes the size that applySize(i)
        // would produce.
        SizeTable sizeTable = BaseComposeView.hasVideoTracks()? SizeTable.VIDEO_SIZES : SizeTable.PHOTO_SIZES;
        float displayRatio;
        if (composeView.isSquareMode()) {
            displayRatio = 1.0f;
        } else {
            // This ratio comes from cameraSurface, while applySize uses FilterConfig. Labels and
            // actual sizes match only if both agree.
            displayRatio = cameraSurface.getDisplayRatio();
        }
        for(int i = 0; i < sizeTable.entries.length; i++) {
            String text = sizeTable.getWidth(i, displayRatio) + " x " +
                sizeTable.getHeight(i, displayRatio);
            // Each item's id is its table index, so onMenuItemClick can use getItemId() directly
            // as the size index.
            MenuItem mi = popup.getMenu().add(Menu.NONE, i, Menu.NONE, text);
            mi.setCheckable(true);
            if(i == selectedSize) {
                mi.setChecked(true);
            }
        }

        // The listener serves both forms. In square mode no rotation items are added and the popup
        // is shown as it is. Otherwise a styled menu popup is built anchored to btnSize.
        popup.setOnMenuItemClickListener(this);
        if (composeView.isSquareMode()) {
            popup.show();
        } else {
            // Rotation items are checked to match the current export rotation. 90 checks rotate
            // right, -90 checks rotate left, and 0 checks neither.
            int rotation = composeView.getExportRotation();
            MenuItem miRotateR = popup.getMenu().add(Menu.NONE, 101, Menu.NONE,
                R.string.lbl_rotate_right);
            miRotateR.setIcon(R.drawable.vec_rotate_right);
            miRotateR.setCheckable(true);
            if (90 == rotation) {
                miRotateR.setChecked(true);
            }
            MenuItem miRotateL = popup.getMenu().add(Menu.NONE, 100, Menu.NONE,
                R.string.lbl_rotate_left);
            miRotateL.setIcon(R.drawable.vec_rotate_left);
            miRotateL.setCheckable(true);
            if (-90 == rotation) {
                miRotateL.setChecked(true);
            }

            // MenuPopupHelper is used instead of popup.show() so the rotation icons are forced
            // visible and the FooterPopup style is applied. The cast relies on the popup's menu
            // being a MenuBuilder.
            MenuPopupHelper menuPopup = new MenuPopupHelper(
                getActivity(), (MenuBuilder) popup.getMenu(), btnSize, false, 0, R.style.FooterPopup);
            menuPopup.setForceShowIcon(true);
            menuPopup.show();
        }
    }

    @OnClick
    void onClickVolume() {
        AudioDecoder decoder;
        // The background track path is passed as null when the decoder has no track.
        new VolumeDialog(getActivity(),
            MediaController.getInstance().audioDecoder.getTrackPaths(),
            (decoder = MediaController.getInstance().audioDecoder).track == null
                ? null : decoder.track.path).show();

    }
}
