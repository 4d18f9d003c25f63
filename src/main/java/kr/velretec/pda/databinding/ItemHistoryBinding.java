/*
 * Binds one history row's layout, a LinearLayout holding name, price and time text views, to typed
 * fields. inflate builds the row from R.layout.item_history and passes it to bind. bind looks up
 * all three ids and throws on the first missing one.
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

public final class ItemHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvHName;

  @NonNull
  public final TextView tvHPrice;

  @NonNull
  public final TextView tvHTime;

  private ItemHistoryBinding(@NonNull LinearLayout rootView, @NonNull TextView tvHName,
      @NonNull TextView tvHPrice, @NonNull TextView tvHTime) {
    this.rootView = rootView;
    this.tvHName = tvHName;
    this.tvHPrice = tvHPrice;
    this.tvHTime = tvHTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given with attachToParent false, the row gets layout params that suit the
   * parent but is not added to it, leaving the adding to the caller.
   */
  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the ids in the order name, price, time, so when several are missing the first of these
   * is the one reported.
   */
  @NonNull
  public static ItemHistoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.tvHName;
      TextView tvHName = ViewBindings.findChildViewById(rootView, id);
      if (tvHName == null) {
        break missingId;
      }

      id = R.id.tvHPrice;
      TextView tvHPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvHPrice == null) {
        break missingId;
      }

      id = R.id.tvHTime;
      TextView tvHTime = ViewBindings.findChildViewById(rootView, id);
      if (tvHTime == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three text views were found.
      return new ItemHistoryBinding((LinearLayout) rootView, tvHName, tvHPrice, tvHTime);
    }
    // The message carries the full resource name, such as "kr.velretec.pda:id/tvHTime".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
