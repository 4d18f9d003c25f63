/*
 * Binds the supplier picker's layout to typed fields for its search field, scan and back buttons,
 * progress bar, supplier list, empty-state text and title. inflate builds the tree from
 * R.layout.activity_supplier_pick and hands it to bind. bind resolves the seven ids in order and
 * throws on the first one missing, so any instance it returns has all fields set.
 */
package kr.velretec.pda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import kr.velretec.pda.R;

public final class ActivitySupplierPickBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnScan;

  @NonNull
  public final EditText etSearch;

  /**
   * Held as a plain ProgressBar; the binding does not change its visibility, so showing or hiding
   * it is up to the caller.
   */
  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView rvSuppliers;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvTitle;

  private ActivitySupplierPickBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnScan, @NonNull EditText etSearch, @NonNull ProgressBar progress,
      @NonNull RecyclerView rvSuppliers, @NonNull TextView tvEmpty, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnScan = btnScan;
    this.etSearch = etSearch;
    this.progress = progress;
    this.rvSuppliers = rvSuppliers;
    this.tvEmpty = tvEmpty;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySupplierPickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Pass attachToParent true only with a non-null parent, because addView is called on the parent
   * directly.
   */
  @NonNull
  public static ActivitySupplierPickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_supplier_pick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires the root to be a LinearLayout that contains all seven ids; a missing id is detected
   * before the cast below runs.
   */
  @NonNull
  public static ActivitySupplierPickBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Setting id ahead of each lookup keeps the failing id available after a break, for the
      // error message.
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnScan;
      MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rvSuppliers;
      RecyclerView rvSuppliers = ViewBindings.findChildViewById(rootView, id);
      if (rvSuppliers == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Only this path creates an instance, and it runs only after all seven lookups returned
      // non-null views.
      return new ActivitySupplierPickBinding((LinearLayout) rootView, btnBack, btnScan, etSearch,
          progress, rvSuppliers, tvEmpty, tvTitle);
    }
    // If tvEmpty were missing, for example, the message would end in
    // "kr.velretec.pda:id/tvEmpty".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
