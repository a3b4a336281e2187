/*
 * Connects FilterOpController to its layout. The constructor looks up each required view by id in
 * the source view, assigns the controller's view fields, and attaches debouncing click listeners
 * that forward clicks to the controller's handlers. It keeps its own references to the clickable
 * views so that unbind can detach those listeners and null every field it set. unbind may run only
 * once; a second call throws.
 */
package com.ralsato.ghostlens.controllers;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralsato.ghostlens.R;

public class FilterOpController_ViewBinding implements Unbinder {
  private FilterOpController target;

  private View backView;

  private View filterView;

  private View nextView;

  private View sizeView;

  private View volumeView;

  public FilterOpController_ViewBinding(final FilterOpController target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the quoted field description when the id is missing, so a layout
    // without these views fails at binding time rather than on first use.
    target.menuFooter = Utils.findRequiredView(source, R.id.footer_filter, "field 'menuFooter'");
    target.filterGallery = Utils.findRequiredViewAsType(source, R.id.llFilterGallery, "field 'filterGallery'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btnFilterVolume, "field 'btnVolume' and method 'onClickVolume'");
    target.btnVolume = view;
    volumeView = view;
    // The debouncing listener drops rapid repeat clicks, so one tap cannot call a handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVolume();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFilterFilter, "field 'btnFilter' and method 'onClickFilter'");
    target.btnFilter = view;
    filterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFilter();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFilterSize, "field 'btnSize' and method 'onClickSize'");
    target.btnSize = view;
    sizeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSize();
      }
    });
    // Back and next have no field in the controller, so only this binding holds their views.
    view = Utils.findRequiredView(source, R.id.btnFilterBack, "method 'onClickBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFilterNext, "method 'onClickNext'");
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickNext();
      }
    });
  }

  @Override
  public void unbind() {
    FilterOpController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so the check above rejects any later call.
    this.target = null;

    target.menuFooter = null;
    target.filterGallery = null;
    target.btnVolume = null;
    target.btnFilter = null;
    target.btnSize = null;

    // Listeners are removed from the binding's own view references, because the controller's
    // fields were already cleared.
    volumeView.setOnClickListener(null);
    volumeView = null;
    filterView.setOnClickListener(null);
    filterView = null;
    sizeView.setOnClickListener(null);
    sizeView = null;
    backView.setOnClickListener(null);
    backView = null;
    nextView.setOnClickListener(null);
    nextView = null;
  }
}
