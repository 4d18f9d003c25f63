/*
 * Binds one supplier row's layout, a LinearLayout of text views, to typed fields. inflate builds the row
 * from R.layout.item_supplier and passes it to bind, which throws on the first missing id.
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

import kr.velretec.pda.R;

/**
 * Root plus three text views; like the other row bindings, an instance exists only once bind has
 * found every view.
 */
public final class ItemSupplierBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCode;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvCall;

  /**
   * Private; reached from bind only after tvCode, tvName and tvCall have all been found.
   */
  private ItemSupplierBinding(@NonNull LinearLayout rootView, @NonNull TextView tvCode, @NonNull TextView tvName, @NonNull TextView tvCall) {
    this.rootView = rootView;
    this.tvCode = tvCode;
    this.tvName = tvName;
    this.tvCall = tvCall;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSupplierBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the row's own layout_ attributes get no parent to resolve against;
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSupplierBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent serves only for layout params here; attaching is done separately below, so the
    // returned view is always the row root.
    View root = inflater.inflate(R.layout.item_supplier, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSupplierBinding bind(@NonNull View rootView) {
    // Set before each lookup, so when a lookup fails and breaks, this still holds the failing id.
    int id;
    missingId: {
      id = R.id.tvCode;
      TextView tvCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCode == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvCall;
      TextView tvCall = ViewBindings.findChildViewById(rootView, id);
      if (tvCall == null) {
        break missingId;
      }

      // Throws ClassCastException when the layout's root is not a LinearLayout.
      return new ItemSupplierBinding((LinearLayout) rootView, tvCode, tvName, tvCall);
    }
    // Only a break gets here; the message carries the resource name of the first id that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
