/*
 * Binds the classroom_toast layout, a FrameLayout root with a single required TextView: inflate
 * builds the tree and bind finds txt, throwing a NullPointerException that names the resource when
 * it cannot.
 */
package com.aldalix.xnzx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldalix.xnzx.R;

public final class ClassroomToastBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView txt;

  private ClassroomToastBinding(@NonNull FrameLayout rootView, @NonNull TextView txt) {
    this.rootView = rootView;
    this.txt = txt;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ClassroomToastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ClassroomToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view; a non-null parent only lends layout parameters, and
    // addView below attaches when asked.
    View root = inflater.inflate(R.layout.classroom_toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClassroomToastBinding bind(@NonNull View rootView) {
    int id = R.id.txt;
    TextView txt = ViewBindings.findChildViewById(rootView, id);
    if (txt == null) {
      // The numeric id becomes its full resource name for the error message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Casting fails with ClassCastException if the root is not a FrameLayout.
    return new ClassroomToastBinding((FrameLayout) rootView, txt);
  }
}
