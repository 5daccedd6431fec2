// Stand-in for androidx.viewbinding (not served from the registries reached here): only the
// member that the generated bindings of this project use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class generated from a layout, holding its views. */
public interface ViewBinding {
  /** The root view of the bound layout. */
  @NonNull
  View getRoot();
}
