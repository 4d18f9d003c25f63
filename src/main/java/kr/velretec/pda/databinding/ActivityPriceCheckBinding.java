/*
 * Holds typed references to every view in the activity_price_check layout, so callers can reach
 * them without repeated lookups. A caller either inflates the layout through one of the inflate
 * methods, which hand the new view tree to bind, or passes an already inflated tree straight to
 * bind. bind looks up each required child by id in a fixed order and constructs the object only
 * when all of them are found. Otherwise it throws, naming the first missing id. Once built, the
 * instance never changes: every field is final and was checked non-null.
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
 * Implements ViewBinding, so code written against that interface can get the top-level view
 * through getRoot without knowing this concrete type.
 */
public final class ActivityPriceCheckBinding implements ViewBinding {
  /**
   * The top-level view, kept private and exposed only through getRoot, which narrows its type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is final and non-null, because the private constructor is reached only
   * after bind has found every one of these views.
   */
  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnBargain;

  @NonNull
  public final MaterialButton btnBigScan;

  @NonNull
  public final MaterialButton btnClearHistory;

  @NonNull
  public final MaterialButton btnEditPrice;

  @NonNull
  public final MaterialButton btnReset;

  @NonNull
  public final FrameLayout camBox;

  /**
   * Barcode scanner view type from the ZXing Android Embedded library; bind finds it by id just
   * like the plain widgets.
   */
  @NonNull
  public final DecoratedBarcodeView camView;

  @NonNull
  public final LinearLayout cardResult;

  @NonNull
  public final EditText etBarcode;

  /**
   * NumPad is an app-defined view type from kr.velretec.pda.ui, located by bind under
   * R.id.numPad.
   */
  @NonNull
  public final NumPad numPad;

  @NonNull
  public final LinearLayout rowAdmin;

  @NonNull
  public final RecyclerView rvHistory;

  @NonNull
  public final TextView tvBarcode;

  @NonNull
  public final TextView tvBargain;

  @NonNull
  public final TextView tvDetail;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSalePrice;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only way to create an instance. The parameter order must match the
   * call in bind exactly: many parameters share a type, and a swap would still compile.
   */
  private ActivityPriceCheckBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnBargain, @NonNull MaterialButton btnBigScan,
      @NonNull MaterialButton btnClearHistory, @NonNull MaterialButton btnEditPrice,
      @NonNull MaterialButton btnReset, @NonNull FrameLayout camBox,
      @NonNull DecoratedBarcodeView camView, @NonNull LinearLayout cardResult,
      @NonNull EditText etBarcode, @NonNull NumPad numPad, @NonNull LinearLayout rowAdmin,
      @NonNull RecyclerView rvHistory, @NonNull TextView tvBarcode, @NonNull TextView tvBargain,
      @NonNull TextView tvDetail, @NonNull TextView tvName, @NonNull TextView tvSalePrice,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBargain = btnBargain;
    this.btnBigScan = btnBigScan;
    this.btnClearHistory = btnClearHistory;
    this.btnEditPrice = btnEditPrice;
    this.btnReset = btnReset;
    this.camBox = camBox;
    this.camView = camView;
    this.cardResult = cardResult;
    this.etBarcode = etBarcode;
    this.numPad = numPad;
    this.rowAdmin = rowAdmin;
    this.rvHistory = rvHistory;
    this.tvBarcode = tvBarcode;
    this.tvBargain = tvBargain;
    this.tvDetail = tvDetail;
    this.tvName = tvName;
    this.tvSalePrice = tvSalePrice;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the same view object bind received, already cast to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attachment, so no parent is available for
   * LayoutInflater to turn the root's layout attributes into LayoutParams.
   */
  @NonNull
  public static ActivityPriceCheckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPriceCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, even when attaching, so the inflater uses parent only to build
    // layout params. Attaching happens separately below, and it needs a non-null parent when
    // attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_price_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any inflated view, but the constructor call casts it to LinearLayout, so a root of
   * another type fails with ClassCastException after all lookups succeed.
   */
  @NonNull
  public static ActivityPriceCheckBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block, leaving its id in "id".
    int id;
    // Each lookup searches the children of rootView. For example, if btnBack and btnBargain are
    // found but btnBigScan is not, the break leaves id equal to R.id.btnBigScan, and none of the
    // later views are searched.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBargain;
      MaterialButton btnBargain = ViewBindings.findChildViewById(rootView, id);
      if (btnBargain == null) {
        break missingId;
      }

      id = R.id.btnBigScan;
      MaterialButton btnBigScan = ViewBindings.findChildViewById(rootView, id);
      if (btnBigScan == null) {
        break missingId;
      }

      id = R.id.btnClearHistory;
      MaterialButton btnClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnClearHistory == null) {
        break missingId;
      }

      id = R.id.btnEditPrice;
      MaterialButton btnEditPrice = ViewBindings.findChildViewById(rootView, id);
      if (btnEditPrice == null) {
        break missingId;
      }

      id = R.id.btnReset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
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

      id = R.id.cardResult;
      LinearLayout cardResult = ViewBindings.findChildViewById(rootView, id);
      if (cardResult == null) {
        break missingId;
      }

      id = R.id.etBarcode;
      EditText etBarcode = ViewBindings.findChildViewById(rootView, id);
      if (etBarcode == null) {
        break missingId;
      }

      id = R.id.numPad;
      NumPad numPad = ViewBindings.findChildViewById(rootView, id);
      if (numPad == null) {
        break missingId;
      }

      id = R.id.rowAdmin;
      LinearLayout rowAdmin = ViewBindings.findChildViewById(rootView, id);
      if (rowAdmin == null) {
        break missingId;
      }

      id = R.id.rvHistory;
      RecyclerView rvHistory = ViewBindings.findChildViewById(rootView, id);
      if (rvHistory == null) {
        break missingId;
      }

      id = R.id.tvBarcode;
      TextView tvBarcode = ViewBindings.findChildViewById(rootView, id);
      if (tvBarcode == null) {
        break missingId;
      }

      id = R.id.tvBargain;
      TextView tvBargain = ViewBindings.findChildViewById(rootView, id);
      if (tvBargain == null) {
        break missingId;
      }

      id = R.id.tvDetail;
      TextView tvDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvDetail == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvSalePrice;
      TextView tvSalePrice = ViewBindings.findChildViewById(rootView, id);
      if (tvSalePrice == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null.
      return new ActivityPriceCheckBinding((LinearLayout) rootView, btnBack, btnBargain,
          btnBigScan, btnClearHistory, btnEditPrice, btnReset, camBox, camView, cardResult,
          etBarcode, numPad, rowAdmin, rvHistory, tvBarcode, tvBargain, tvDetail, tvName,
          tvSalePrice, tvTitle);
    }
    // Converts the numeric id left in id to its resource name so the exception message is
    // readable; this runs only after a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
