/*
 * Binds the actvity_web_view layout: inflate builds the view tree and bind resolves each required
 * child by resource id before the private constructor stores them in final fields. If any lookup
 * finds nothing, bind throws a NullPointerException naming the missing resource instead of
 * returning a partial binding. layoutWebViewActivity and getRoot both refer to the root
 * ConstraintLayout.
 */
package com.aldalix.xnzx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldalix.xnzx.R;

public final class ActvityWebViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final ImageButton btnRefresh;

  @NonNull
  public final ConstraintLayout layoutWebViewActivity;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView txtTitle;

  @NonNull
  public final WebView webView;

  private ActvityWebViewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnClose, @NonNull ImageButton btnMore, @NonNull ImageButton btnRefresh,
      @NonNull ConstraintLayout layoutWebViewActivity, @NonNull ConstraintLayout topBar,
      @NonNull TextView txtTitle, @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClose = btnClose;
    this.btnMore = btnMore;
    this.btnRefresh = btnRefresh;
    this.layoutWebViewActivity = layoutWebViewActivity;
    this.topBar = topBar;
    this.txtTitle = txtTitle;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActvityWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActvityWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; a non-null parent only supplies layout parameters, and
    // attaching is done by addView below when requested, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.actvity_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActvityWebViewBinding bind(@NonNull View rootView) {
    // Updated before every lookup so the error path can report which id failed.
    int id;
    // Lookups run top to bottom and the first null breaks to the error path, so with btn_close and
    // web_view both absent only btn_close is named.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_close;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_more;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btn_refresh;
      ImageButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      // Taken from the root rather than looked up, so id is not changed; the cast throws
      // ClassCastException if the layout root is some other type.
      ConstraintLayout layoutWebViewActivity = (ConstraintLayout) rootView;

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Only reached once all seven lookups returned views.
      return new ActvityWebViewBinding((ConstraintLayout) rootView, btnBack, btnClose, btnMore,
          btnRefresh, layoutWebViewActivity, topBar, txtTitle, webView);
    }
    // The numeric id is turned into its resource name (package:type/entry) for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
