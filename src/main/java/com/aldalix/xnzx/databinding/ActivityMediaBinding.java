/*
 * Binds the activity_media layout to typed fields: inflate builds the view tree under an optional
 * parent, then bind looks up each required child by resource id and hands them all to the private
 * constructor. Binding is all-or-nothing: if any required view is absent, bind throws a
 * NullPointerException naming that view's resource, so a returned binding never has a null field.
 * layoutMediaActivity is the root itself, so it and getRoot return the same ConstraintLayout.
 */
package com.aldalix.xnzx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldalix.view.ToggleImageButton;
import com.aldalix.xnzx.R;

public final class ActivityMediaBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomBar;

  @NonNull
  public final ImageButton btnRefresh;

  @NonNull
  public final ToggleImageButton btnTogglePlay;

  @NonNull
  public final ImageButton btnTopBarBack;

  @NonNull
  public final Guideline guideLineBottomBarRight;

  @NonNull
  public final ConstraintLayout layoutMediaActivity;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView txtCurrent;

  @NonNull
  public final TextView txtTitle;

  @NonNull
  public final TextView txtTotal;

  @NonNull
  public final VideoView videoView;

  @NonNull
  public final FrameLayout videoViewContainer;

  /**
   * Only bind calls this, after every lookup has succeeded; the fields are final, so the set of
   * views is fixed for the life of the binding.
   */
  private ActivityMediaBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout bottomBar,
      @NonNull ImageButton btnRefresh, @NonNull ToggleImageButton btnTogglePlay,
      @NonNull ImageButton btnTopBarBack, @NonNull Guideline guideLineBottomBarRight,
      @NonNull ConstraintLayout layoutMediaActivity, @NonNull SeekBar seekBar,
      @NonNull ConstraintLayout topBar, @NonNull TextView txtCurrent, @NonNull TextView txtTitle,
      @NonNull TextView txtTotal, @NonNull VideoView videoView,
      @NonNull FrameLayout videoViewContainer) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnRefresh = btnRefresh;
    this.btnTogglePlay = btnTogglePlay;
    this.btnTopBarBack = btnTopBarBack;
    this.guideLineBottomBarRight = guideLineBottomBarRight;
    this.layoutMediaActivity = layoutMediaActivity;
    this.seekBar = seekBar;
    this.topBar = topBar;
    this.txtCurrent = txtCurrent;
    this.txtTitle = txtTitle;
    this.txtTotal = txtTotal;
    this.videoView = videoView;
    this.videoViewContainer = videoViewContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching, so the root gets no layout
    // parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that one path, the addView below, decides attachment; a
    // non-null parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_media, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMediaBinding bind(@NonNull View rootView) {
    // Holds the id of the view being looked up, so that after a break it still names the one that
    // was missing.
    int id;
    // Each failed lookup breaks out of this block to the error path below; the lookups run in this
    // order, so only the first missing view is reported, e.g. if both seek_bar and top_bar are
    // absent, the message names seek_bar.
    missingId: {
      id = R.id.bottom_bar;
      ConstraintLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_refresh;
      ImageButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btn_toggle_play;
      ToggleImageButton btnTogglePlay = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePlay == null) {
        break missingId;
      }

      id = R.id.btn_top_bar_back;
      ImageButton btnTopBarBack = ViewBindings.findChildViewById(rootView, id);
      if (btnTopBarBack == null) {
        break missingId;
      }

      id = R.id.guide_line_bottom_bar_right;
      Guideline guideLineBottomBarRight = ViewBindings.findChildViewById(rootView, id);
      if (guideLineBottomBarRight == null) {
        break missingId;
      }

      // The root itself is this view, so no lookup runs and id is left unchanged; the cast fails
      // with ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout layoutMediaActivity = (ConstraintLayout) rootView;

      id = R.id.seek_bar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.txt_current;
      TextView txtCurrent = ViewBindings.findChildViewById(rootView, id);
      if (txtCurrent == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.txt_total;
      TextView txtTotal = ViewBindings.findChildViewById(rootView, id);
      if (txtTotal == null) {
        break missingId;
      }

      id = R.id.video_view;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.video_view_container;
      FrameLayout videoViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoViewContainer == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so none of the arguments is null.
      return new ActivityMediaBinding((ConstraintLayout) rootView, bottomBar, btnRefresh,
          btnTogglePlay, btnTopBarBack, guideLineBottomBarRight, layoutMediaActivity, seekBar,
          topBar, txtCurrent, txtTitle, txtTotal, videoView, videoViewContainer);
    }
    // getResourceName turns the numeric id into its full resource name (package:type/entry), which
    // makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
