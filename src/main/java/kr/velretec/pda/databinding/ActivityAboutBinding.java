/*
 * Holds typed references to the views of the activity_about layout so callers avoid repeated
 * lookups. Callers get an instance from inflate, which creates the view tree, or from bind, which
 * wraps a tree that already exists. Both paths end in bind, which finds the two buttons and three
 * text views and throws if any of them is absent.
 */
package kr.velretec.pda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import kr.velretec.pda.R;

public final class ActivityAboutBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialButton btnBack;

  public final MaterialButton btnUpdate;

  public final TextView tvAppVer;

  public final TextView tvContact;

  public final TextView tvInfo;

  /**
   * Private, so instances come only from bind after every view has been found; none of the public
   * fields is ever null.
   */
  private ActivityAboutBinding(LinearLayout rootView, MaterialButton btnBack,
      MaterialButton btnUpdate, TextView tvAppVer, TextView tvContact, TextView tvInfo) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnUpdate = btnUpdate;
    this.tvAppVer = tvAppVer;
    this.tvContact = tvContact;
    this.tvInfo = tvInfo;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params suited to it. Attaching is
    // done by hand below, so inflation is the same either way. With attachToParent true and a null
    // parent, the addView call throws.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.tvAppVer;
      TextView tvAppVer = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVer == null) {
        break missingId;
      }

      id = R.id.tvContact;
      TextView tvContact = ViewBindings.findChildViewById(rootView, id);
      if (tvContact == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed. The cast throws ClassCastException if the
      // layout's top view is not a LinearLayout.
      return new ActivityAboutBinding((LinearLayout) rootView, btnBack, btnUpdate, tvAppVer,
          tvContact, tvInfo);
    }
    // id still holds the lookup that failed. For example, if btnUpdate is missing, the block
    // breaks with id = R.id.btnUpdate and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
