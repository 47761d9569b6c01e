/*
 * Binds the subwebview layout: inflate builds the view tree and bind resolves btn_back, subWeb,
 * top_bar and web_view_container by resource id, then stores them with the root in final fields.
 * Any missing view makes bind throw a NullPointerException naming it. layoutSubWebActivity is the
 * root ConstraintLayout itself, the same object getRoot returns.
 */
package com.aldalix.xnzx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldalix.xnzx.R;

public final class SubwebviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final ConstraintLayout layoutSubWebActivity;

  @NonNull
  public final WebView subWeb;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final FrameLayout webViewContainer;

  private SubwebviewBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnBack,
      @NonNull ConstraintLayout layoutSubWebActivity, @NonNull WebView subWeb,
      @NonNull ConstraintLayout topBar, @NonNull FrameLayout webViewContainer) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.layoutSubWebActivity = layoutSubWebActivity;
    this.subWeb = subWeb;
    this.topBar = topBar;
    this.webViewContainer = webViewContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubwebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubwebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; a non-null parent only supplies layout parameters, and addView
    // below attaches, needing a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.subwebview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubwebviewBinding bind(@NonNull View rootView) {
    // Assigned before every lookup so that, after a break, it names the view that was not found.
    int id;
    missingId: {
      id = R.id.btn_back;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // No lookup for the root, so id keeps btn_back's value; the cast throws ClassCastException
      // if the root is not a ConstraintLayout.
      ConstraintLayout layoutSubWebActivity = (ConstraintLayout) rootView;

      id = R.id.subWeb;
      WebView subWeb = ViewBindings.findChildViewById(rootView, id);
      if (subWeb == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.web_view_container;
      FrameLayout webViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webViewContainer == null) {
        break missingId;
      }

      // Reached only when all four lookups found their views.
      return new SubwebviewBinding((ConstraintLayout) rootView, btnBack, layoutSubWebActivity,
          subWeb, topBar, webViewContainer);
    }
    // The id is converted to its resource name (package:type/entry) for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
