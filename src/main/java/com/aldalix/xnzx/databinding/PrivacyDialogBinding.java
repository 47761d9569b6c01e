/*
 * Binds the privacy_dialog layout, whose root is a LinearLayout: inflate builds the view tree,
 * then bind looks up agreeBtn, btm1, notAgreeBtn and userArgTv by resource id and passes them to
 * the private constructor. If any is missing, bind throws a NullPointerException naming that
 * resource rather than returning a binding with null fields.
 */
package com.aldalix.xnzx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldalix.xnzx.R;

public final class PrivacyDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button agreeBtn;

  @NonNull
  public final LinearLayout btm1;

  @NonNull
  public final Button notAgreeBtn;

  @NonNull
  public final TextView userArgTv;

  private PrivacyDialogBinding(@NonNull LinearLayout rootView, @NonNull Button agreeBtn,
      @NonNull LinearLayout btm1, @NonNull Button notAgreeBtn, @NonNull TextView userArgTv) {
    this.rootView = rootView;
    this.agreeBtn = agreeBtn;
    this.btm1 = btm1;
    this.notAgreeBtn = notAgreeBtn;
    this.userArgTv = userArgTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivacyDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivacyDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // No attaching by the inflater; a non-null parent only provides layout parameters, and addView
    // below attaches when requested, requiring a non-null parent.
    View root = inflater.inflate(R.layout.privacy_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivacyDialogBinding bind(@NonNull View rootView) {
    // Tracks the id currently being resolved so the error path knows which one was absent.
    int id;
    // Lookups stop at the first null; if notAgreeBtn and userArgTv were both missing, the message
    // would name notAgreeBtn.
    missingId: {
      id = R.id.agreeBtn;
      Button agreeBtn = ViewBindings.findChildViewById(rootView, id);
      if (agreeBtn == null) {
        break missingId;
      }

      id = R.id.btm1;
      LinearLayout btm1 = ViewBindings.findChildViewById(rootView, id);
      if (btm1 == null) {
        break missingId;
      }

      id = R.id.notAgreeBtn;
      Button notAgreeBtn = ViewBindings.findChildViewById(rootView, id);
      if (notAgreeBtn == null) {
        break missingId;
      }

      id = R.id.userArgTv;
      TextView userArgTv = ViewBindings.findChildViewById(rootView, id);
      if (userArgTv == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new PrivacyDialogBinding((LinearLayout) rootView, agreeBtn, btm1, notAgreeBtn,
          userArgTv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
