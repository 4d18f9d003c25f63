/*
 * Wraps the activity_pending layout in typed fields: a back button, a send-all button, a
 * RecyclerView of sessions and three text views. Instances come only through inflate or bind. bind
 * requires all six views and a LinearLayout root, and names the first missing view in its
 * exception.
 */
package kr.velretec.pda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import kr.velretec.pda.R;

public final class ActivityPendingBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialButton btnBack;

  public final MaterialButton btnSendAll;

  public final RecyclerView rvSessions;

  public final TextView tvEmpty;

  public final TextView tvSendInfo;

  public final TextView tvTitle;

  /**
   * Private; bind supplies every argument, each already checked to be non-null.
   */
  private ActivityPendingBinding(LinearLayout rootView, MaterialButton btnBack,
      MaterialButton btnSendAll, RecyclerView rvSessions, TextView tvEmpty, TextView tvSendInfo,
      TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSendAll = btnSendAll;
    this.rvSessions = rvSessions;
    this.tvEmpty = tvEmpty;
    this.tvSendInfo = tvSendInfo;
    this.tvTitle = tvTitle;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPendingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPendingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater size the root for that parent without attaching
    // it, so the view returned is always the layout's own root. Attaching follows only when asked
    // for.
    View root = inflater.inflate(R.layout.activity_pending, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPendingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The block exits early on the first absent view, leaving id set to that view's id for the
    // error below. The order of lookups therefore decides which id is reported when several views
    // are absent.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSendAll;
      MaterialButton btnSendAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSendAll == null) {
        break missingId;
      }

      id = R.id.rvSessions;
      RecyclerView rvSessions = ViewBindings.findChildViewById(rootView, id);
      if (rvSessions == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvSendInfo;
      TextView tvSendInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvSendInfo == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast runs only after all six lookups pass. A root that is not a LinearLayout throws
      // ClassCastException rather than the NullPointerException below.
      return new ActivityPendingBinding((LinearLayout) rootView, btnBack, btnSendAll, rvSessions,
          tvEmpty, tvSendInfo, tvTitle);
    }
    // For example, a layout without tvEmpty but with every view looked up before it breaks out
    // with id = R.id.tvEmpty, and the message ends with that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
