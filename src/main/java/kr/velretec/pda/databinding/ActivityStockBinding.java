/*
 * Binds the stock screen's layout to typed fields for its 15 views, among them a barcode field, a
 * quantity field, a NumPad and a RecyclerView. inflate builds the tree from
 * R.layout.activity_stock and passes the root to bind. bind checks each id in turn and creates the
 * object only when all of them resolve, so every field is non-null from then on. If any view is
 * missing, it throws and names the first id that failed.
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

/**
 * Only bind can create an instance, since the constructor is private, so an object that exists
 * always has all of its views.
 */
public final class ActivityStockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAdd;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnBigScan;

  @NonNull
  public final MaterialButton btnSend;

  /**
   * cardGoods and rowBarcode are LinearLayouts nested inside the root and are distinct from
   * rootView, which is the layout's outermost view.
   */
  @NonNull
  public final LinearLayout cardGoods;

  @NonNull
  public final EditText etBarcode;

  @NonNull
  public final EditText etQty;

  /**
   * Typed as the app's own NumPad class; the lookup in bind assigns the found view to this type,
   * so a view of a different class at this id would fail with a ClassCastException.
   */
  @NonNull
  public final NumPad numPad;

  @NonNull
  public final LinearLayout rowBarcode;

  /**
   * The binding only holds this list view; it does not set up an adapter or layout manager.
   */
  @NonNull
  public final RecyclerView rvLines;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvQtyLabel;

  @NonNull
  public final TextView tvStock;

  @NonNull
  public final TextView tvSummary;

  /**
   * Stores the views bind found without checking them again, since bind has already ruled out
   * nulls.
   */
  private ActivityStockBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAdd,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnBigScan,
      @NonNull MaterialButton btnSend, @NonNull LinearLayout cardGoods, @NonNull EditText etBarcode,
      @NonNull EditText etQty, @NonNull NumPad numPad, @NonNull LinearLayout rowBarcode,
      @NonNull RecyclerView rvLines, @NonNull TextView tvInfo, @NonNull TextView tvName,
      @NonNull TextView tvQtyLabel, @NonNull TextView tvStock, @NonNull TextView tvSummary) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnBack = btnBack;
    this.btnBigScan = btnBigScan;
    this.btnSend = btnSend;
    this.cardGoods = cardGoods;
    this.etBarcode = etBarcode;
    this.etQty = etQty;
    this.numPad = numPad;
    this.rowBarcode = rowBarcode;
    this.rvLines = rvLines;
    this.tvInfo = tvInfo;
    this.tvName = tvName;
    this.tvQtyLabel = tvQtyLabel;
    this.tvStock = tvStock;
    this.tvSummary = tvSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, because parent.addView is called without a null
   * check; a parent with false only shapes the layout params.
   */
  @NonNull
  public static ActivityStockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false always returns the layout root, which bind needs, instead
    // of the parent that would come back if the inflater attached it.
    View root = inflater.inflate(R.layout.activity_stock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the 15 ids in the order written, so when several are missing the earliest one in that
   * order is reported.
   */
  @NonNull
  public static ActivityStockBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // id is updated before every lookup so that after a break it names the view that was not
      // found.
      id = R.id.btnAdd;
      MaterialButton btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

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

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.cardGoods;
      LinearLayout cardGoods = ViewBindings.findChildViewById(rootView, id);
      if (cardGoods == null) {
        break missingId;
      }

      id = R.id.etBarcode;
      EditText etBarcode = ViewBindings.findChildViewById(rootView, id);
      if (etBarcode == null) {
        break missingId;
      }

      id = R.id.etQty;
      EditText etQty = ViewBindings.findChildViewById(rootView, id);
      if (etQty == null) {
        break missingId;
      }

      id = R.id.numPad;
      NumPad numPad = ViewBindings.findChildViewById(rootView, id);
      if (numPad == null) {
        break missingId;
      }

      id = R.id.rowBarcode;
      LinearLayout rowBarcode = ViewBindings.findChildViewById(rootView, id);
      if (rowBarcode == null) {
        break missingId;
      }

      id = R.id.rvLines;
      RecyclerView rvLines = ViewBindings.findChildViewById(rootView, id);
      if (rvLines == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvQtyLabel;
      TextView tvQtyLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvQtyLabel == null) {
        break missingId;
      }

      id = R.id.tvStock;
      TextView tvStock = ViewBindings.findChildViewById(rootView, id);
      if (tvStock == null) {
        break missingId;
      }

      id = R.id.tvSummary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the cast throws a ClassCastException if the given
      // root is not a LinearLayout.
      return new ActivityStockBinding((LinearLayout) rootView, btnAdd, btnBack, btnBigScan, btnSend,
          cardGoods, etBarcode, etQty, numPad, rowBarcode, rvLines, tvInfo, tvName, tvQtyLabel,
          tvStock, tvSummary);
    }
    // The full resource name is used in the message, for example "kr.velretec.pda:id/numPad" if
    // the NumPad were absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
