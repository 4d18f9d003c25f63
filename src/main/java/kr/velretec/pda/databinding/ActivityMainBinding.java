/*
 * Binds the activity_main layout, whose root is a DrawerLayout, to typed fields: eight buttons,
 * the drawer panel with its header and menu text views, and the status and title text views.
 * inflate creates the tree and defers to bind. bind walks the ids in a fixed order, stops at the
 * first one not found and reports it by resource name. The drawer field and the private root are
 * the same DrawerLayout, because the root is not searched for among its own children. Once built,
 * the binding holds nothing but these final references.
 */
package kr.velretec.pda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import kr.velretec.pda.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. Its DrawerLayout return type lets callers use drawer
   * methods without a cast.
   */
  private final DrawerLayout rootView;

  public final MaterialButton btnLabel;

  public final MaterialButton btnMenu;

  public final MaterialButton btnPending;

  public final MaterialButton btnPrice;

  public final MaterialButton btnPurchase;

  public final MaterialButton btnReturn;

  public final MaterialButton btnSale;

  public final MaterialButton btnSettings;

  public final TextView dhInfo;

  public final TextView dhMart;

  public final TextView dmAbout;

  public final TextView dmApps;

  public final TextView dmCleanup;

  public final TextView dmConn;

  public final TextView dmHelp;

  public final TextView dmHistory;

  public final TextView dmMaster;

  public final TextView dmOrder;

  public final TextView dmScanner;

  public final TextView dmSettings;

  public final TextView dmStock;

  public final TextView dmVersion;

  /**
   * Always the same object as rootView: both names refer to the layout's top-level DrawerLayout.
   */
  public final DrawerLayout drawer;

  /**
   * Found by id below the root, unlike drawer, so in the layout it must be a descendant and not
   * the root itself.
   */
  public final LinearLayout drawerPanel;

  public final TextView tvEmp;

  public final TextView tvNotice;

  public final TextView tvScanner;

  public final TextView tvStatus;

  public final TextView tvTitle;

  public final TextView tvVersion;

  /**
   * Parameters follow the field order. Many of them share the TextView type, so swapping two
   * arguments would still compile and would bind the wrong views without any error.
   */
  private ActivityMainBinding(DrawerLayout rootView, MaterialButton btnLabel,
      MaterialButton btnMenu, MaterialButton btnPending, MaterialButton btnPrice,
      MaterialButton btnPurchase, MaterialButton btnReturn, MaterialButton btnSale,
      MaterialButton btnSettings, TextView dhInfo, TextView dhMart, TextView dmAbout,
      TextView dmApps, TextView dmCleanup, TextView dmConn, TextView dmHelp, TextView dmHistory,
      TextView dmMaster, TextView dmOrder, TextView dmScanner, TextView dmSettings,
      TextView dmStock, TextView dmVersion, DrawerLayout drawer, LinearLayout drawerPanel,
      TextView tvEmp, TextView tvNotice, TextView tvScanner, TextView tvStatus, TextView tvTitle,
      TextView tvVersion) {
    this.rootView = rootView;
    this.btnLabel = btnLabel;
    this.btnMenu = btnMenu;
    this.btnPending = btnPending;
    this.btnPrice = btnPrice;
    this.btnPurchase = btnPurchase;
    this.btnReturn = btnReturn;
    this.btnSale = btnSale;
    this.btnSettings = btnSettings;
    this.dhInfo = dhInfo;
    this.dhMart = dhMart;
    this.dmAbout = dmAbout;
    this.dmApps = dmApps;
    this.dmCleanup = dmCleanup;
    this.dmConn = dmConn;
    this.dmHelp = dmHelp;
    this.dmHistory = dmHistory;
    this.dmMaster = dmMaster;
    this.dmOrder = dmOrder;
    this.dmScanner = dmScanner;
    this.dmSettings = dmSettings;
    this.dmStock = dmStock;
    this.dmVersion = dmVersion;
    this.drawer = drawer;
    this.drawerPanel = drawerPanel;
    this.tvEmp = tvEmp;
    this.tvNotice = tvNotice;
    this.tvScanner = tvScanner;
    this.tvStatus = tvStatus;
    this.tvTitle = tvTitle;
    this.tvVersion = tvVersion;
  }

  /**
   * Narrows the ViewBinding return type to DrawerLayout; the object returned is the one bind
   * received.
   */
  @Override
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no parent-derived layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; attachToRoot is false so the returned view is the
    // DrawerLayout and not the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // parent must be non-null here; a null parent with attachToParent true throws
      // NullPointerException from addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labelled block lets every failed lookup share the single error path after it. id always
    // holds the last id tried, so that path can name it.
    missingId: {
      id = R.id.btnLabel;
      MaterialButton btnLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnLabel == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      MaterialButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnPending;
      MaterialButton btnPending = ViewBindings.findChildViewById(rootView, id);
      if (btnPending == null) {
        break missingId;
      }

      id = R.id.btnPrice;
      MaterialButton btnPrice = ViewBindings.findChildViewById(rootView, id);
      if (btnPrice == null) {
        break missingId;
      }

      id = R.id.btnPurchase;
      MaterialButton btnPurchase = ViewBindings.findChildViewById(rootView, id);
      if (btnPurchase == null) {
        break missingId;
      }

      id = R.id.btnReturn;
      MaterialButton btnReturn = ViewBindings.findChildViewById(rootView, id);
      if (btnReturn == null) {
        break missingId;
      }

      id = R.id.btnSale;
      MaterialButton btnSale = ViewBindings.findChildViewById(rootView, id);
      if (btnSale == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      MaterialButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      // The views from dhInfo to dmVersion are only required to be assignable to TextView, so the
      // layout may use any TextView subclass at these ids.
      id = R.id.dhInfo;
      TextView dhInfo = ViewBindings.findChildViewById(rootView, id);
      if (dhInfo == null) {
        break missingId;
      }

      id = R.id.dhMart;
      TextView dhMart = ViewBindings.findChildViewById(rootView, id);
      if (dhMart == null) {
        break missingId;
      }

      id = R.id.dmAbout;
      TextView dmAbout = ViewBindings.findChildViewById(rootView, id);
      if (dmAbout == null) {
        break missingId;
      }

      id = R.id.dmApps;
      TextView dmApps = ViewBindings.findChildViewById(rootView, id);
      if (dmApps == null) {
        break missingId;
      }

      id = R.id.dmCleanup;
      TextView dmCleanup = ViewBindings.findChildViewById(rootView, id);
      if (dmCleanup == null) {
        break missingId;
      }

      id = R.id.dmConn;
      TextView dmConn = ViewBindings.findChildViewById(rootView, id);
      if (dmConn == null) {
        break missingId;
      }

      id = R.id.dmHelp;
      TextView dmHelp = ViewBindings.findChildViewById(rootView, id);
      if (dmHelp == null) {
        break missingId;
      }

      id = R.id.dmHistory;
      TextView dmHistory = ViewBindings.findChildViewById(rootView, id);
      if (dmHistory == null) {
        break missingId;
      }

      id = R.id.dmMaster;
      TextView dmMaster = ViewBindings.findChildViewById(rootView, id);
      if (dmMaster == null) {
        break missingId;
      }

      id = R.id.dmOrder;
      TextView dmOrder = ViewBindings.findChildViewById(rootView, id);
      if (dmOrder == null) {
        break missingId;
      }

      id = R.id.dmScanner;
      TextView dmScanner = ViewBindings.findChildViewById(rootView, id);
      if (dmScanner == null) {
        break missingId;
      }

      id = R.id.dmSettings;
      TextView dmSettings = ViewBindings.findChildViewById(rootView, id);
      if (dmSettings == null) {
        break missingId;
      }

      id = R.id.dmStock;
      TextView dmStock = ViewBindings.findChildViewById(rootView, id);
      if (dmStock == null) {
        break missingId;
      }

      id = R.id.dmVersion;
      TextView dmVersion = ViewBindings.findChildViewById(rootView, id);
      if (dmVersion == null) {
        break missingId;
      }

      // The DrawerLayout is the root itself, so it is taken by casting rather than through
      // findChildViewById, which searches only beneath rootView. If the root is some other type,
      // this throws ClassCastException even though the earlier lookups succeeded, and the lookups
      // after it never run.
      DrawerLayout drawer = (DrawerLayout) rootView;

      id = R.id.drawerPanel;
      LinearLayout drawerPanel = ViewBindings.findChildViewById(rootView, id);
      if (drawerPanel == null) {
        break missingId;
      }

      id = R.id.tvEmp;
      TextView tvEmp = ViewBindings.findChildViewById(rootView, id);
      if (tvEmp == null) {
        break missingId;
      }

      id = R.id.tvNotice;
      TextView tvNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvNotice == null) {
        break missingId;
      }

      id = R.id.tvScanner;
      TextView tvScanner = ViewBindings.findChildViewById(rootView, id);
      if (tvScanner == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The root is cast again for the rootView field. The cast into drawer has already proven the
      // type, so this one cannot fail.
      return new ActivityMainBinding((DrawerLayout) rootView, btnLabel, btnMenu, btnPending,
          btnPrice, btnPurchase, btnReturn, btnSale, btnSettings, dhInfo, dhMart, dmAbout, dmApps,
          dmCleanup, dmConn, dmHelp, dmHistory, dmMaster, dmOrder, dmScanner, dmSettings, dmStock,
          dmVersion, drawer, drawerPanel, tvEmp, tvNotice, tvScanner, tvStatus, tvTitle, tvVersion);
    }
    // Only the first missing id in lookup order is reported. For example, with both tvNotice and
    // tvTitle absent, the message names tvNotice, since its lookup runs first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
