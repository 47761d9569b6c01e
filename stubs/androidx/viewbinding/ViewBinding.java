// Stand-in for androidx.viewbinding (not served by the registry here): the type that the
// generated bindings in com.aldalix.xnzx.databinding implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
