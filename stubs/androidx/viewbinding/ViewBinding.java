// Stand-in for androidx.viewbinding (not served by the registries reached here): just the member
// that the project's generated bindings use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A typed holder of an inflated layout's views. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
