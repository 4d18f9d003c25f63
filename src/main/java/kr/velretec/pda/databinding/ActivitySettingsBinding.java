/*
 * Binds the settings screen's layout to typed fields so callers reach its 29 views without any
 * lookups of their own. Either inflate overload builds the view tree from
 * R.layout.activity_settings and hands the root to bind. bind finds every child by id in a fixed
 * order and builds the object only when all of them exist; otherwise it throws, naming the first
 * id it could not find. After that, the root and each child are held in final fields that never
 * change for the life of the object.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import kr.velretec.pda.R;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private;
 * that is what guarantees no field is ever null.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Stored as a LinearLayout because bind casts the given root to that type, so getRoot can return
   * it without another cast.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public view field below lives inside rootView and was checked to be non-null by bind, so
   * callers can use these fields directly without null checks.
   */
  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnDw;

  @NonNull
  public final MaterialButton btnPair;

  @NonNull
  public final MaterialButton btnPairQr;

  @NonNull
  public final MaterialButton btnQrClear;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnTest;

  @NonNull
  public final MaterialButton btnUpdate;

  @NonNull
  public final EditText etAutoSend;

  @NonNull
  public final EditText etDefaultQty;

  @NonNull
  public final EditText etDeviceName;

  @NonNull
  public final EditText etHost;

  @NonNull
  public final EditText etPairCode;

  @NonNull
  public final EditText etPort;

  @NonNull
  public final EditText etUpdateUrl;

  @NonNull
  public final SwitchMaterial swAskBuy;

  @NonNull
  public final SwitchMaterial swAskSale;

  @NonNull
  public final SwitchMaterial swEmdk;

  @NonNull
  public final SwitchMaterial swHideNav;

  @NonNull
  public final SwitchMaterial swInlineCamera;

  @NonNull
  public final SwitchMaterial swInstant;

  @NonNull
  public final SwitchMaterial swMaxBright;

  @NonNull
  public final SwitchMaterial swScanOpensApp;

  @NonNull
  public final TextView tvDw;

  @NonNull
  public final TextView tvPairStatus;

  @NonNull
  public final TextView tvQrMap;

  @NonNull
  public final TextView tvTestResult;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvVersion;

  /**
   * Does no checking of its own and only stores what bind found; bind has already rejected any
   * null view before this runs.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnDw, @NonNull MaterialButton btnPair,
      @NonNull MaterialButton btnPairQr, @NonNull MaterialButton btnQrClear,
      @NonNull MaterialButton btnSave, @NonNull MaterialButton btnTest,
      @NonNull MaterialButton btnUpdate, @NonNull EditText etAutoSend,
      @NonNull EditText etDefaultQty, @NonNull EditText etDeviceName, @NonNull EditText etHost,
      @NonNull EditText etPairCode, @NonNull EditText etPort, @NonNull EditText etUpdateUrl,
      @NonNull SwitchMaterial swAskBuy, @NonNull SwitchMaterial swAskSale,
      @NonNull SwitchMaterial swEmdk, @NonNull SwitchMaterial swHideNav,
      @NonNull SwitchMaterial swInlineCamera, @NonNull SwitchMaterial swInstant,
      @NonNull SwitchMaterial swMaxBright, @NonNull SwitchMaterial swScanOpensApp,
      @NonNull TextView tvDw, @NonNull TextView tvPairStatus, @NonNull TextView tvQrMap,
      @NonNull TextView tvTestResult, @NonNull TextView tvTitle, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDw = btnDw;
    this.btnPair = btnPair;
    this.btnPairQr = btnPairQr;
    this.btnQrClear = btnQrClear;
    this.btnSave = btnSave;
    this.btnTest = btnTest;
    this.btnUpdate = btnUpdate;
    this.etAutoSend = etAutoSend;
    this.etDefaultQty = etDefaultQty;
    this.etDeviceName = etDeviceName;
    this.etHost = etHost;
    this.etPairCode = etPairCode;
    this.etPort = etPort;
    this.etUpdateUrl = etUpdateUrl;
    this.swAskBuy = swAskBuy;
    this.swAskSale = swAskSale;
    this.swEmdk = swEmdk;
    this.swHideNav = swHideNav;
    this.swInlineCamera = swInlineCamera;
    this.swInstant = swInstant;
    this.swMaxBright = swMaxBright;
    this.swScanOpensApp = swScanOpensApp;
    this.tvDw = tvDw;
    this.tvPairStatus = tvPairStatus;
    this.tvQrMap = tvQrMap;
    this.tvTestResult = tvTestResult;
    this.tvTitle = tvTitle;
    this.tvVersion = tvVersion;
  }

  /**
   * Returns the same root object given to bind, which callers typically pass to setContentView or
   * add to a container; it is never a copy.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a container;
   * this suits a root that becomes an activity's content view.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent with attachToParent false still lets the inflater build layout params suited
   * to that parent, while leaving the choice of when to add the view to the caller.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done below instead, so the value
    // returned here is the layout's own root rather than the parent; bind needs that root.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Passing true with a null parent is not allowed: parent.addView is called without a null
    // check, so it would throw a NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attaching, so a missing view still throws even though the root has
    // already been added to the parent.
    return bind(root);
  }

  /**
   * Works on any view tree that has the same ids, whether it came from inflate or was inflated
   * elsewhere, as long as the root is a LinearLayout.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // When several ids are missing, the order of the lookups below decides which one is reported:
    // if both btnBack and tvVersion were absent, btnBack is named because it is checked first.
    missingId: {
      // id is set before each lookup so that, after a break, it still holds the id that failed;
      // the code after the block reads it to build the message.
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDw;
      MaterialButton btnDw = ViewBindings.findChildViewById(rootView, id);
      if (btnDw == null) {
        break missingId;
      }

      id = R.id.btnPair;
      MaterialButton btnPair = ViewBindings.findChildViewById(rootView, id);
      if (btnPair == null) {
        break missingId;
      }

      id = R.id.btnPairQr;
      MaterialButton btnPairQr = ViewBindings.findChildViewById(rootView, id);
      if (btnPairQr == null) {
        break missingId;
      }

      id = R.id.btnQrClear;
      MaterialButton btnQrClear = ViewBindings.findChildViewById(rootView, id);
      if (btnQrClear == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTest;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.etAutoSend;
      EditText etAutoSend = ViewBindings.findChildViewById(rootView, id);
      if (etAutoSend == null) {
        break missingId;
      }

      id = R.id.etDefaultQty;
      EditText etDefaultQty = ViewBindings.findChildViewById(rootView, id);
      if (etDefaultQty == null) {
        break missingId;
      }

      id = R.id.etDeviceName;
      EditText etDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (etDeviceName == null) {
        break missingId;
      }

      id = R.id.etHost;
      EditText etHost = ViewBindings.findChildViewById(rootView, id);
      if (etHost == null) {
        break missingId;
      }

      id = R.id.etPairCode;
      EditText etPairCode = ViewBindings.findChildViewById(rootView, id);
      if (etPairCode == null) {
        break missingId;
      }

      id = R.id.etPort;
      EditText etPort = ViewBindings.findChildViewById(rootView, id);
      if (etPort == null) {
        break missingId;
      }

      id = R.id.etUpdateUrl;
      EditText etUpdateUrl = ViewBindings.findChildViewById(rootView, id);
      if (etUpdateUrl == null) {
        break missingId;
      }

      id = R.id.swAskBuy;
      SwitchMaterial swAskBuy = ViewBindings.findChildViewById(rootView, id);
      if (swAskBuy == null) {
        break missingId;
      }

      id = R.id.swAskSale;
      SwitchMaterial swAskSale = ViewBindings.findChildViewById(rootView, id);
      if (swAskSale == null) {
        break missingId;
      }

      id = R.id.swEmdk;
      SwitchMaterial swEmdk = ViewBindings.findChildViewById(rootView, id);
      if (swEmdk == null) {
        break missingId;
      }

      id = R.id.swHideNav;
      SwitchMaterial swHideNav = ViewBindings.findChildViewById(rootView, id);
      if (swHideNav == null) {
        break missingId;
      }

      id = R.id.swInlineCamera;
      SwitchMaterial swInlineCamera = ViewBindings.findChildViewById(rootView, id);
      if (swInlineCamera == null) {
        break missingId;
      }

      id = R.id.swInstant;
      SwitchMaterial swInstant = ViewBindings.findChildViewById(rootView, id);
      if (swInstant == null) {
        break missingId;
      }

      id = R.id.swMaxBright;
      SwitchMaterial swMaxBright = ViewBindings.findChildViewById(rootView, id);
      if (swMaxBright == null) {
        break missingId;
      }

      id = R.id.swScanOpensApp;
      SwitchMaterial swScanOpensApp = ViewBindings.findChildViewById(rootView, id);
      if (swScanOpensApp == null) {
        break missingId;
      }

      id = R.id.tvDw;
      TextView tvDw = ViewBindings.findChildViewById(rootView, id);
      if (tvDw == null) {
        break missingId;
      }

      id = R.id.tvPairStatus;
      TextView tvPairStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPairStatus == null) {
        break missingId;
      }

      id = R.id.tvQrMap;
      TextView tvQrMap = ViewBindings.findChildViewById(rootView, id);
      if (tvQrMap == null) {
        break missingId;
      }

      id = R.id.tvTestResult;
      TextView tvTestResult = ViewBindings.findChildViewById(rootView, id);
      if (tvTestResult == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // This is the last of the 29 lookups, so passing it means every view was found and the
      // constructor below receives no nulls.
      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The cast fails with a ClassCastException if the root is not a LinearLayout; a missing
      // child is reported first, because all lookups run before this cast.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnBack, btnDw, btnPair, btnPairQr,
          btnQrClear, btnSave, btnTest, btnUpdate, etAutoSend, etDefaultQty, etDeviceName, etHost,
          etPairCode, etPort, etUpdateUrl, swAskBuy, swAskSale, swEmdk, swHideNav, swInlineCamera,
          swInstant, swMaxBright, swScanOpensApp, tvDw, tvPairStatus, tvQrMap, tvTestResult, tvTitle,
          tvVersion);
    }
    // Reached only through a break. getResourceName gives the full "package:type/entry" form, so a
    // missing btnDw would be reported as "kr.velretec.pda:id/btnDw".
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so a layout that does not match fails right when binding
    // happens and not later when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
