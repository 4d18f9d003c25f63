/*
 * Binds one entry line row's layout, a LinearLayout of text views, to typed fields. inflate builds the row
 * from R.layout.item_line and passes it to bind, which throws on the first missing id.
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
 * Holds the row's root and its five text views; PurchaseActivity's line adapter makes one per view
 * holder through the three-argument inflate with attachToParent false.
 */
public final class ItemLineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvLineName;

  @NonNull
  public final TextView tvLineBarcode;

  @NonNull
  public final TextView tvLineCalc;

  @NonNull
  public final TextView tvLineFlag;

  @NonNull
  public final TextView tvLineQty;

  /**
   * Private, so bind is the only way to get an instance, and bind calls this only after all five
   * lookups have returned a view.
   */
  private ItemLineBinding(@NonNull LinearLayout rootView, @NonNull TextView tvLineName, @NonNull TextView tvLineBarcode, @NonNull TextView tvLineCalc, @NonNull TextView tvLineFlag, @NonNull TextView tvLineQty) {
    this.rootView = rootView;
    this.tvLineName = tvLineName;
    this.tvLineBarcode = tvLineBarcode;
    this.tvLineCalc = tvLineCalc;
    this.tvLineFlag = tvLineFlag;
    this.tvLineQty = tvLineQty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLineBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the layout_ attributes on the row's root have no parent to be
    // resolved against, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent only for its layout params and attaches by hand afterwards, so root
    // is always the row itself; with attachToParent true, a null parent throws at addView.
    View root = inflater.inflate(R.layout.item_line, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLineBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break the code below the block names the
    // exact view that was missing.
    int id;
    missingId: {
      // Lookups run in field order and stop at the first miss: with both tvLineCalc and tvLineQty
      // absent, the message names tvLineCalc.
      id = R.id.tvLineName;
      TextView tvLineName = ViewBindings.findChildViewById(rootView, id);
      if (tvLineName == null) {
        break missingId;
      }

      id = R.id.tvLineBarcode;
      TextView tvLineBarcode = ViewBindings.findChildViewById(rootView, id);
      if (tvLineBarcode == null) {
        break missingId;
      }

      id = R.id.tvLineCalc;
      TextView tvLineCalc = ViewBindings.findChildViewById(rootView, id);
      if (tvLineCalc == null) {
        break missingId;
      }

      id = R.id.tvLineFlag;
      TextView tvLineFlag = ViewBindings.findChildViewById(rootView, id);
      if (tvLineFlag == null) {
        break missingId;
      }

      id = R.id.tvLineQty;
      TextView tvLineQty = ViewBindings.findChildViewById(rootView, id);
      if (tvLineQty == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout's root is not a LinearLayout.
      return new ItemLineBinding((LinearLayout) rootView, tvLineName, tvLineBarcode, tvLineCalc, tvLineFlag, tvLineQty);
    }
    // Reached only through a break; getResourceName turns the int id into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
