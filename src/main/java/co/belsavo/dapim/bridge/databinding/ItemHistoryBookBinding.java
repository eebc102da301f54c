/*
 * Binds the item_history_book layout to four typed fields: inflate builds the view tree and bind
 * finds each child beneath the root by id. The first child not found stops bind with a
 * NullPointerException naming its resource, and the root is cast to LinearLayout, so the layout's
 * top element must be one.
 */
package co.belsavo.dapim.bridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.belsavo.dapim.bridge.R;

import androidx.viewbinding.ViewBindings;

public final class ItemHistoryBookBinding {
    private final LinearLayout rootView;

    public final Button btnOpenBook;

    public final TextView tvBookAuthor;

    public final TextView tvBookTitle;

    public final TextView tvSyncedTime;

    private ItemHistoryBookBinding(LinearLayout rootView, Button btnOpenBook, TextView tvBookAuthor,
            TextView tvBookTitle, TextView tvSyncedTime) {
        this.rootView = rootView;
        this.btnOpenBook = btnOpenBook;
        this.tvBookAuthor = tvBookAuthor;
        this.tvBookTitle = tvBookTitle;
        this.tvSyncedTime = tvSyncedTime;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemHistoryBookBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A parent given with attachToParent false only supplies layout params; with true it must be
     * non-null.
     */
    public static ItemHistoryBookBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_history_book, parent, false);
        if (attachToParent) {
            // Added before bind runs, so a failing bind still leaves the view in the parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks run btnOpenBook, tvBookAuthor, tvBookTitle, tvSyncedTime; e.g. if the last two are
     * missing, the message names tvBookTitle.
     */
    public static ItemHistoryBookBinding bind(View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        missingId: {
            id = R.id.btnOpenBook;
            Button btnOpenBook = ViewBindings.findChildViewById(rootView, id);
            if (btnOpenBook == null) {
                break missingId;
            }

            id = R.id.tvBookAuthor;
            TextView tvBookAuthor = ViewBindings.findChildViewById(rootView, id);
            if (tvBookAuthor == null) {
                break missingId;
            }

            id = R.id.tvBookTitle;
            TextView tvBookTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvBookTitle == null) {
                break missingId;
            }

            id = R.id.tvSyncedTime;
            TextView tvSyncedTime = ViewBindings.findChildViewById(rootView, id);
            if (tvSyncedTime == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the layout's root is not a LinearLayout.
            return new ItemHistoryBookBinding((LinearLayout) rootView, btnOpenBook, tvBookAuthor,
                    tvBookTitle, tvSyncedTime);
        }
        // Gives a name such as "co.belsavo.dapim.bridge:id/tvBookTitle" for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        // Reached only through a break; the success path returns inside the block.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
