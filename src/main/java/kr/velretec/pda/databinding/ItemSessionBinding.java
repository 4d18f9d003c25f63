/*
 * Binds one pending-session row's layout, a LinearLayout of text views, to typed fields. inflate builds the row
 * from R.layout.item_session and passes it to bind, which throws on the first missing id.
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
 * Holds the row's root and five text views; instances come only from bind, called directly or
 * through either inflate.
 */
public final class ItemSessionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvMode;

  @NonNull
  public final TextView tvSupplier;

  @NonNull
  public final TextView tvWhen;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private; bind calls it once every lookup below has found its view.
   */
  private ItemSessionBinding(@NonNull LinearLayout rootView, @NonNull TextView tvMode, @NonNull TextView tvSupplier, @NonNull TextView tvWhen, @NonNull TextView tvCount, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.tvMode = tvMode;
    this.tvSupplier = tvSupplier;
    this.tvWhen = tvWhen;
    this.tvCount = tvCount;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the layout_ attributes on the row's root unresolved, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the row and not the parent;
    // addView then attaches it when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up, so a break out of the block leaves the missing one here for
    // the message.
    int id;
    missingId: {
      // Checked in the order tvMode, tvSupplier, tvWhen, tvCount, tvStatus; only the first absent
      // id is reported, even when several are missing.
      id = R.id.tvMode;
      TextView tvMode = ViewBindings.findChildViewById(rootView, id);
      if (tvMode == null) {
        break missingId;
      }

      id = R.id.tvSupplier;
      TextView tvSupplier = ViewBindings.findChildViewById(rootView, id);
      if (tvSupplier == null) {
        break missingId;
      }

      id = R.id.tvWhen;
      TextView tvWhen = ViewBindings.findChildViewById(rootView, id);
      if (tvWhen == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // A root that is not a LinearLayout makes this cast throw ClassCastException.
      return new ItemSessionBinding((LinearLayout) rootView, tvMode, tvSupplier, tvWhen, tvCount, tvStatus);
    }
    // Runs only after a break; the resource name, not the bare int, goes into the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
