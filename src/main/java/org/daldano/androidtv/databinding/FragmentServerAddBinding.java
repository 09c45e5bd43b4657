/*
 * Binds the views of the server-add fragment layout to typed fields, either by inflating that
 * layout or by wrapping a root that is already inflated. Both inflate overloads end in bind, which
 * looks up eight child views by id in a fixed order. If every view is found, bind builds the
 * binding; otherwise it throws a NullPointerException naming the first id it could not find. The
 * binding keeps only final references taken at bind time.
 */
package org.daldano.androidtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.daldano.androidtv.R;

public final class FragmentServerAddBinding implements ViewBinding {
  /**
   * The root must be a ConstraintLayout, because bind casts rootView to that type when it builds
   * the binding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText address;

  @NonNull
  public final TextView addressLabel;

  @NonNull
  public final Guideline center;

  @NonNull
  public final Button confirm;

  @NonNull
  public final TextView error;

  @NonNull
  public final TextView irohBuildIdentity;

  @NonNull
  public final Button irohResume;

  @NonNull
  public final TextView title;

  private FragmentServerAddBinding(@NonNull ConstraintLayout rootView, @NonNull EditText address,
      @NonNull TextView addressLabel, @NonNull Guideline center, @NonNull Button confirm,
      @NonNull TextView error, @NonNull TextView irohBuildIdentity, @NonNull Button irohResume,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.address = address;
    this.addressLabel = addressLabel;
    this.center = center;
    this.confirm = confirm;
    this.error = error;
    this.irohBuildIdentity = irohBuildIdentity;
    this.irohResume = irohResume;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServerAddBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach, so the caller must add the returned root to a
    // view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServerAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here makes inflate return the layout's own root rather than the parent, and
    // attaching is done separately below. A caller that passes attachToParent true must also pass
    // a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.fragment_server_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentServerAddBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the first missing view.
    int id;
    // Any missing view breaks out of this labeled block to the error code after it, so only the
    // path where all eight views are found reaches the return.
    missingId: {
      id = R.id.address;
      EditText address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.address_label;
      TextView addressLabel = ViewBindings.findChildViewById(rootView, id);
      if (addressLabel == null) {
        break missingId;
      }

      id = R.id.center;
      Guideline center = ViewBindings.findChildViewById(rootView, id);
      if (center == null) {
        break missingId;
      }

      id = R.id.confirm;
      Button confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.iroh_build_identity;
      TextView irohBuildIdentity = ViewBindings.findChildViewById(rootView, id);
      if (irohBuildIdentity == null) {
        break missingId;
      }

      id = R.id.iroh_resume;
      Button irohResume = ViewBindings.findChildViewById(rootView, id);
      if (irohResume == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new FragmentServerAddBinding((ConstraintLayout) rootView, address, addressLabel,
          center, confirm, error, irohBuildIdentity, irohResume, title);
    }
    // getResourceName turns the numeric id into its resource name. For example, if confirm is
    // absent, id still holds R.id.confirm and the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
