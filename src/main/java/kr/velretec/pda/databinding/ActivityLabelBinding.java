/*
 * Gives typed access to the twelve views of activity_label: five buttons, a barcode EditText, a
 * NumPad, a RecyclerView, a LinearLayout card and three text views. inflate builds the layout and
 * hands it to bind. bind looks up each view by id in a fixed order and constructs the binding only
 * when all of them are present; otherwise it throws with the name of the first absent id. Every
 * field is final and set once, so a binding stays tied to the one view tree it was made from.
 */
package kr.velretec.pda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import kr.velretec.pda.R;
import kr.velretec.pda.ui.NumPad;

public final class ActivityLabelBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialButton btnBack;

  public final MaterialButton btnBigScan;

  public final MaterialButton btnClear;

  public final MaterialButton btnReset;

  public final MaterialButton btnSend;

  public final LinearLayout cardLast;

  public final EditText etBarcode;

  public final NumPad numPad;

  public final RecyclerView rvItems;

  public final TextView tvCount;

  public final TextView tvLastCode;

  public final TextView tvLastName;

  /**
   * Only bind calls this, and only with non-null views, so code using the fields need not
   * null-check them.
   */
  private ActivityLabelBinding(LinearLayout rootView, MaterialButton btnBack,
      MaterialButton btnBigScan, MaterialButton btnClear, MaterialButton btnReset,
      MaterialButton btnSend, LinearLayout cardLast, EditText etBarcode, NumPad numPad,
      RecyclerView rvItems, TextView tvCount, TextView tvLastCode, TextView tvLastName) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBigScan = btnBigScan;
    this.btnClear = btnClear;
    this.btnReset = btnReset;
    this.btnSend = btnSend;
    this.cardLast = cardLast;
    this.etBarcode = etBarcode;
    this.numPad = numPad;
    this.rvItems = rvItems;
    this.tvCount = tvCount;
    this.tvLastCode = tvLastCode;
    this.tvLastName = tvLastName;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLabelBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attachment, so the root gets no layout params
    // derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed here. With true, the inflater would return the parent rather than the
    // layout's own root, so attaching is done through addView below instead.
    View root = inflater.inflate(R.layout.activity_label, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLabelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup sets id before searching, so when a break leaves the block, id names the view
    // that was not found. The lookups after it are not run.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBigScan;
      MaterialButton btnBigScan = ViewBindings.findChildViewById(rootView, id);
      if (btnBigScan == null) {
        break missingId;
      }

      id = R.id.btnClear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnReset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.cardLast;
      LinearLayout cardLast = ViewBindings.findChildViewById(rootView, id);
      if (cardLast == null) {
        break missingId;
      }

      id = R.id.etBarcode;
      EditText etBarcode = ViewBindings.findChildViewById(rootView, id);
      if (etBarcode == null) {
        break missingId;
      }

      id = R.id.numPad;
      // findChildViewById returns whatever type the variable asks for. A layout that puts a
      // different widget under this id therefore fails with ClassCastException here rather than
      // later, when the field is used.
      NumPad numPad = ViewBindings.findChildViewById(rootView, id);
      if (numPad == null) {
        break missingId;
      }

      id = R.id.rvItems;
      RecyclerView rvItems = ViewBindings.findChildViewById(rootView, id);
      if (rvItems == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tvLastCode;
      TextView tvLastCode = ViewBindings.findChildViewById(rootView, id);
      if (tvLastCode == null) {
        break missingId;
      }

      id = R.id.tvLastName;
      TextView tvLastName = ViewBindings.findChildViewById(rootView, id);
      if (tvLastName == null) {
        break missingId;
      }

      // The root cast is the last check: the layout must have a LinearLayout at its top, or this
      // throws ClassCastException after all twelve lookups have passed.
      return new ActivityLabelBinding((LinearLayout) rootView, btnBack, btnBigScan, btnClear,
          btnReset, btnSend, cardLast, etBarcode, numPad, rvItems, tvCount, tvLastCode, tvLastName);
    }
    // getResourceName gives the full package:type/entry name. For example, a missing tvCount leads
    // to a message ending in id/tvCount.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
