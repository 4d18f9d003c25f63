/*
 * Collects typed references to the views of the activity_purchase layout: buttons, text fields,
 * labels, row containers, a list, a barcode scanner view and a NumPad. Either inflate method feeds
 * the new tree into bind, and bind also works on a tree inflated elsewhere. bind resolves each id
 * in a fixed order, stops at the first one it cannot find and throws a NullPointerException naming
 * it, so a partly bound object never exists. The finished instance only holds the references; it
 * keeps no other state and changes nothing in the views.
 */
package kr.velretec.pda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import kr.velretec.pda.R;
import kr.velretec.pda.ui.NumPad;

/**
 * Each instance covers one view tree; binding the same tree twice yields two objects holding the
 * same view references.
 */
public final class ActivityPurchaseBinding implements ViewBinding {
  /**
   * Private root reference, reachable only through getRoot; it is the same object that was passed
   * to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The ten MaterialButton fields run from here through btnSupplier. Like every public field, each
   * is final and non-null once the constructor has run.
   */
  @NonNull
  public final MaterialButton btnAdd;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnBigScan;

  @NonNull
  public final MaterialButton btnNameSearch;

  @NonNull
  public final MaterialButton btnQtyMinus;

  @NonNull
  public final MaterialButton btnQtyPlus;

  @NonNull
  public final MaterialButton btnReset;

  @NonNull
  public final MaterialButton btnReturnToggle;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final MaterialButton btnSupplier;

  /**
   * camBox is a FrameLayout and camView a DecoratedBarcodeView from the ZXing Android Embedded
   * library. bind checks camBox first, so if both are missing, the exception names camBox.
   */
  @NonNull
  public final FrameLayout camBox;

  @NonNull
  public final DecoratedBarcodeView camView;

  @NonNull
  public final LinearLayout cardGoods;

  /**
   * Four EditText fields follow: etBarcode, etBuy, etQty and etSale. Holding them here lets
   * callers read or set their text without a findViewById call each time.
   */
  @NonNull
  public final EditText etBarcode;

  @NonNull
  public final EditText etBuy;

  @NonNull
  public final EditText etQty;

  @NonNull
  public final EditText etSale;

  /**
   * laySale is one of six LinearLayout containers, along with cardGoods, rowBarcode, rowBottom,
   * rowSupplier and topBar. The root is a separate seventh LinearLayout.
   */
  @NonNull
  public final LinearLayout laySale;

  @NonNull
  public final NumPad numPad;

  @NonNull
  public final LinearLayout rowBarcode;

  @NonNull
  public final LinearLayout rowBottom;

  @NonNull
  public final LinearLayout rowSupplier;

  /**
   * rvLines is the only RecyclerView here. This class never gives it an adapter or layout manager,
   * so whoever uses the binding must set those up.
   */
  @NonNull
  public final RecyclerView rvLines;

  @NonNull
  public final LinearLayout topBar;

  /**
   * The ten TextView fields, tvBuyLabel through tvTitle, are bound in alphabetical order like all
   * the others, which is also the order of the constructor parameters.
   */
  @NonNull
  public final TextView tvBuyLabel;

  @NonNull
  public final TextView tvGoodsInfo;

  @NonNull
  public final TextView tvGoodsName;

  @NonNull
  public final TextView tvGoodsPrices;

  @NonNull
  public final TextView tvQtyLabel;

  @NonNull
  public final TextView tvSaleLabel;

  @NonNull
  public final TextView tvSummary;

  @NonNull
  public final TextView tvSupplier;

  @NonNull
  public final TextView tvSupplierLabel;

  @NonNull
  public final TextView tvTitle;

  /**
   * Takes the root plus 34 child views, and is private so that only bind, after its null checks,
   * can create an instance. Neighbouring parameters often share a type (ten MaterialButtons, four
   * EditTexts, ten TextViews), so an ordering mistake between this list and the call in bind would
   * compile and silently swap fields.
   */
  private ActivityPurchaseBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAdd,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnBigScan,
      @NonNull MaterialButton btnNameSearch, @NonNull MaterialButton btnQtyMinus,
      @NonNull MaterialButton btnQtyPlus, @NonNull MaterialButton btnReset,
      @NonNull MaterialButton btnReturnToggle, @NonNull MaterialButton btnSend,
      @NonNull MaterialButton btnSupplier, @NonNull FrameLayout camBox,
      @NonNull DecoratedBarcodeView camView, @NonNull LinearLayout cardGoods,
      @NonNull EditText etBarcode, @NonNull EditText etBuy, @NonNull EditText etQty,
      @NonNull EditText etSale, @NonNull LinearLayout laySale, @NonNull NumPad numPad,
      @NonNull LinearLayout rowBarcode, @NonNull LinearLayout rowBottom,
      @NonNull LinearLayout rowSupplier, @NonNull RecyclerView rvLines, @NonNull LinearLayout topBar,
      @NonNull TextView tvBuyLabel, @NonNull TextView tvGoodsInfo, @NonNull TextView tvGoodsName,
      @NonNull TextView tvGoodsPrices, @NonNull TextView tvQtyLabel, @NonNull TextView tvSaleLabel,
      @NonNull TextView tvSummary, @NonNull TextView tvSupplier, @NonNull TextView tvSupplierLabel,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnBack = btnBack;
    this.btnBigScan = btnBigScan;
    this.btnNameSearch = btnNameSearch;
    this.btnQtyMinus = btnQtyMinus;
    this.btnQtyPlus = btnQtyPlus;
    this.btnReset = btnReset;
    this.btnReturnToggle = btnReturnToggle;
    this.btnSend = btnSend;
    this.btnSupplier = btnSupplier;
    this.camBox = camBox;
    this.camView = camView;
    this.cardGoods = cardGoods;
    this.etBarcode = etBarcode;
    this.etBuy = etBuy;
    this.etQty = etQty;
    this.etSale = etSale;
    this.laySale = laySale;
    this.numPad = numPad;
    this.rowBarcode = rowBarcode;
    this.rowBottom = rowBottom;
    this.rowSupplier = rowSupplier;
    this.rvLines = rvLines;
    this.topBar = topBar;
    this.tvBuyLabel = tvBuyLabel;
    this.tvGoodsInfo = tvGoodsInfo;
    this.tvGoodsName = tvGoodsName;
    this.tvGoodsPrices = tvGoodsPrices;
    this.tvQtyLabel = tvQtyLabel;
    this.tvSaleLabel = tvSaleLabel;
    this.tvSummary = tvSummary;
    this.tvSupplier = tvSupplier;
    this.tvSupplierLabel = tvSupplierLabel;
    this.tvTitle = tvTitle;
  }

  /**
   * Satisfies ViewBinding with a covariant return type, so callers of this class get a
   * LinearLayout without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false): the tree is created detached and without
   * parent-derived layout params.
   */
  @NonNull
  public static ActivityPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only for layout params. Attaching is done by hand below rather than by the
    // inflater, so root is always the inflated layout's own top view and never the parent, which
    // is what bind expects.
    View root = inflater.inflate(R.layout.activity_purchase, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on a tree from either inflate method or from anywhere else, as long as its root is a
   * LinearLayout. A root of another type passes every lookup and then fails with
   * ClassCastException at the cast in the constructor call.
   */
  @NonNull
  public static ActivityPurchaseBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block, leaving its id in "id".
    int id;
    // Lookups go in the same alphabetical order as the fields, and each assignment to id comes
    // before its lookup, so a break leaves the right id behind. If a found view has a class other
    // than the declared one, the assignment throws ClassCastException instead of reaching the
    // break.
    missingId: {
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

      id = R.id.btnNameSearch;
      MaterialButton btnNameSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnNameSearch == null) {
        break missingId;
      }

      id = R.id.btnQtyMinus;
      MaterialButton btnQtyMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnQtyMinus == null) {
        break missingId;
      }

      id = R.id.btnQtyPlus;
      MaterialButton btnQtyPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnQtyPlus == null) {
        break missingId;
      }

      id = R.id.btnReset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnReturnToggle;
      MaterialButton btnReturnToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnReturnToggle == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnSupplier;
      MaterialButton btnSupplier = ViewBindings.findChildViewById(rootView, id);
      if (btnSupplier == null) {
        break missingId;
      }

      id = R.id.camBox;
      FrameLayout camBox = ViewBindings.findChildViewById(rootView, id);
      if (camBox == null) {
        break missingId;
      }

      id = R.id.camView;
      DecoratedBarcodeView camView = ViewBindings.findChildViewById(rootView, id);
      if (camView == null) {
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

      id = R.id.etBuy;
      EditText etBuy = ViewBindings.findChildViewById(rootView, id);
      if (etBuy == null) {
        break missingId;
      }

      id = R.id.etQty;
      EditText etQty = ViewBindings.findChildViewById(rootView, id);
      if (etQty == null) {
        break missingId;
      }

      id = R.id.etSale;
      EditText etSale = ViewBindings.findChildViewById(rootView, id);
      if (etSale == null) {
        break missingId;
      }

      id = R.id.laySale;
      LinearLayout laySale = ViewBindings.findChildViewById(rootView, id);
      if (laySale == null) {
        break missingId;
      }

      // For instance, with every earlier view present and numPad absent, id holds R.id.numPad at
      // the break, and rowBarcode and the later views are never looked up.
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

      id = R.id.rowBottom;
      LinearLayout rowBottom = ViewBindings.findChildViewById(rootView, id);
      if (rowBottom == null) {
        break missingId;
      }

      id = R.id.rowSupplier;
      LinearLayout rowSupplier = ViewBindings.findChildViewById(rootView, id);
      if (rowSupplier == null) {
        break missingId;
      }

      id = R.id.rvLines;
      RecyclerView rvLines = ViewBindings.findChildViewById(rootView, id);
      if (rvLines == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvBuyLabel;
      TextView tvBuyLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvBuyLabel == null) {
        break missingId;
      }

      id = R.id.tvGoodsInfo;
      TextView tvGoodsInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvGoodsInfo == null) {
        break missingId;
      }

      id = R.id.tvGoodsName;
      TextView tvGoodsName = ViewBindings.findChildViewById(rootView, id);
      if (tvGoodsName == null) {
        break missingId;
      }

      id = R.id.tvGoodsPrices;
      TextView tvGoodsPrices = ViewBindings.findChildViewById(rootView, id);
      if (tvGoodsPrices == null) {
        break missingId;
      }

      id = R.id.tvQtyLabel;
      TextView tvQtyLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvQtyLabel == null) {
        break missingId;
      }

      id = R.id.tvSaleLabel;
      TextView tvSaleLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSaleLabel == null) {
        break missingId;
      }

      id = R.id.tvSummary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      id = R.id.tvSupplier;
      TextView tvSupplier = ViewBindings.findChildViewById(rootView, id);
      if (tvSupplier == null) {
        break missingId;
      }

      id = R.id.tvSupplierLabel;
      TextView tvSupplierLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSupplierLabel == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only if all 34 lookups succeeded, so no null ever reaches the constructor.
      return new ActivityPurchaseBinding((LinearLayout) rootView, btnAdd, btnBack, btnBigScan,
          btnNameSearch, btnQtyMinus, btnQtyPlus, btnReset, btnReturnToggle, btnSend, btnSupplier,
          camBox, camView, cardGoods, etBarcode, etBuy, etQty, etSale, laySale, numPad, rowBarcode,
          rowBottom, rowSupplier, rvLines, topBar, tvBuyLabel, tvGoodsInfo, tvGoodsName,
          tvGoodsPrices, tvQtyLabel, tvSaleLabel, tvSummary, tvSupplier, tvSupplierLabel, tvTitle);
    }
    // getResourceName turns the numeric id into its package-qualified resource name for the
    // message; this line is reached only by a break.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, in line with the fields' non-null contract, so callers see
    // a failure rather than an instance holding a null view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
