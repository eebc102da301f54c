/*
 * Binds the activity_main layout to typed fields: inflate builds the view tree from the layout,
 * and bind looks up each required child by id, typed to its widget class. All twenty child views
 * must be present; the first one missing stops bind with a NullPointerException naming its
 * resource, and no binding is made. The root itself is cast to ScrollView, so the layout's top
 * element must be one. Widgets are then reached through the binding's public final fields.
 */
package co.belsavo.dapim.bridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.belsavo.dapim.bridge.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityMainBinding {
    /**
     * The top view of the inflated layout, returned by getRoot; bind searched beneath it for every
     * other field.
     */
    private final ScrollView rootView;

    public final Button btnGrantStoragePermission;

    public final Button btnRefreshCode;

    public final Button btnSyncNow;

    public final Button btnUnpair;

    public final CheckBox cbAutoOpen;

    public final CheckBox cbBackgroundSync;

    public final LinearLayout containerRecentBooks;

    public final EditText etServerUrl;

    public final LinearLayout layoutPaired;

    public final LinearLayout layoutStoragePermissionWarning;

    public final LinearLayout layoutUnpaired;

    public final TextView tvAppVersion;

    public final TextView tvCompatibilityProfile;

    public final TextView tvNoRecentBooks;

    public final TextView tvPairCode;

    public final TextView tvPairInstructions;

    public final TextView tvPairStatus;

    public final TextView tvPairedDeviceName;

    public final TextView tvPairedServer;

    public final TextView tvSyncStatus;

    /**
     * Private, so instances come only from bind, which has already checked that no view argument
     * is null.
     */
    private ActivityMainBinding(ScrollView rootView, Button btnGrantStoragePermission,
            Button btnRefreshCode, Button btnSyncNow, Button btnUnpair, CheckBox cbAutoOpen,
            CheckBox cbBackgroundSync, LinearLayout containerRecentBooks, EditText etServerUrl,
            LinearLayout layoutPaired, LinearLayout layoutStoragePermissionWarning,
            LinearLayout layoutUnpaired, TextView tvAppVersion, TextView tvCompatibilityProfile,
            TextView tvNoRecentBooks, TextView tvPairCode, TextView tvPairInstructions,
            TextView tvPairStatus, TextView tvPairedDeviceName, TextView tvPairedServer,
            TextView tvSyncStatus) {
        this.rootView = rootView;
        this.btnGrantStoragePermission = btnGrantStoragePermission;
        this.btnRefreshCode = btnRefreshCode;
        this.btnSyncNow = btnSyncNow;
        this.btnUnpair = btnUnpair;
        this.cbAutoOpen = cbAutoOpen;
        this.cbBackgroundSync = cbBackgroundSync;
        this.containerRecentBooks = containerRecentBooks;
        this.etServerUrl = etServerUrl;
        this.layoutPaired = layoutPaired;
        this.layoutStoragePermissionWarning = layoutStoragePermissionWarning;
        this.layoutUnpaired = layoutUnpaired;
        this.tvAppVersion = tvAppVersion;
        this.tvCompatibilityProfile = tvCompatibilityProfile;
        this.tvNoRecentBooks = tvNoRecentBooks;
        this.tvPairCode = tvPairCode;
        this.tvPairInstructions = tvPairInstructions;
        this.tvPairStatus = tvPairStatus;
        this.tvPairedDeviceName = tvPairedDeviceName;
        this.tvPairedServer = tvPairedServer;
        this.tvSyncStatus = tvSyncStatus;
    }

    /**
     * Returns the same ScrollView on every call; no view is created here.
     */
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * With no parent, the layout params written on the XML root are not generated for the returned
     * view.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true needs a non-null parent, since parent.addView is called on it.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Always passes false so the inflater returns the layout's own root rather than the
        // parent; a given parent only supplies layout params for that root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Attaching happens before bind, so the view stays in the parent even if bind then
            // throws for a missing child.
            parent.addView(root);
        }
        // bind searches only beneath root, so attaching first does not change what it finds.
        return bind(root);
    }

    /**
     * Checks the twenty views in field order, so when several are missing the message names the
     * first in that order; e.g. with tvPairCode and tvSyncStatus both absent, id holds tvPairCode
     * when the block is left.
     */
    public static ActivityMainBinding bind(View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // A null result from findChildViewById counts as a missing view.
        missingId: {
            // id is set before each lookup so that, after a break, it still holds the id that
            // failed.
            id = R.id.btnGrantStoragePermission;
            // findChildViewById returns null when rootView is not a ViewGroup, so a bare view
            // fails here on the first lookup.
            Button btnGrantStoragePermission = ViewBindings.findChildViewById(rootView, id);
            if (btnGrantStoragePermission == null) {
                break missingId;
            }

            id = R.id.btnRefreshCode;
            Button btnRefreshCode = ViewBindings.findChildViewById(rootView, id);
            if (btnRefreshCode == null) {
                break missingId;
            }

            id = R.id.btnSyncNow;
            Button btnSyncNow = ViewBindings.findChildViewById(rootView, id);
            if (btnSyncNow == null) {
                break missingId;
            }

            id = R.id.btnUnpair;
            Button btnUnpair = ViewBindings.findChildViewById(rootView, id);
            if (btnUnpair == null) {
                break missingId;
            }

            id = R.id.cbAutoOpen;
            // The result is typed as CheckBox by inference; a view with this id of another class
            // throws ClassCastException instead of counting as missing.
            CheckBox cbAutoOpen = ViewBindings.findChildViewById(rootView, id);
            if (cbAutoOpen == null) {
                break missingId;
            }

            id = R.id.cbBackgroundSync;
            CheckBox cbBackgroundSync = ViewBindings.findChildViewById(rootView, id);
            if (cbBackgroundSync == null) {
                break missingId;
            }

            id = R.id.containerRecentBooks;
            LinearLayout containerRecentBooks = ViewBindings.findChildViewById(rootView, id);
            if (containerRecentBooks == null) {
                break missingId;
            }

            id = R.id.etServerUrl;
            EditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
            if (etServerUrl == null) {
                break missingId;
            }

            id = R.id.layoutPaired;
            LinearLayout layoutPaired = ViewBindings.findChildViewById(rootView, id);
            if (layoutPaired == null) {
                break missingId;
            }

            // The same pattern continues; each break skips every later lookup and the constructor
            // call.
            id = R.id.layoutStoragePermissionWarning;
            LinearLayout layoutStoragePermissionWarning = ViewBindings.findChildViewById(rootView, id);
            if (layoutStoragePermissionWarning == null) {
                break missingId;
            }

            id = R.id.layoutUnpaired;
            LinearLayout layoutUnpaired = ViewBindings.findChildViewById(rootView, id);
            if (layoutUnpaired == null) {
                break missingId;
            }

            id = R.id.tvAppVersion;
            TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvAppVersion == null) {
                break missingId;
            }

            id = R.id.tvCompatibilityProfile;
            TextView tvCompatibilityProfile = ViewBindings.findChildViewById(rootView, id);
            if (tvCompatibilityProfile == null) {
                break missingId;
            }

            id = R.id.tvNoRecentBooks;
            TextView tvNoRecentBooks = ViewBindings.findChildViewById(rootView, id);
            if (tvNoRecentBooks == null) {
                break missingId;
            }

            id = R.id.tvPairCode;
            TextView tvPairCode = ViewBindings.findChildViewById(rootView, id);
            if (tvPairCode == null) {
                break missingId;
            }

            id = R.id.tvPairInstructions;
            TextView tvPairInstructions = ViewBindings.findChildViewById(rootView, id);
            if (tvPairInstructions == null) {
                break missingId;
            }

            id = R.id.tvPairStatus;
            TextView tvPairStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvPairStatus == null) {
                break missingId;
            }

            id = R.id.tvPairedDeviceName;
            TextView tvPairedDeviceName = ViewBindings.findChildViewById(rootView, id);
            if (tvPairedDeviceName == null) {
                break missingId;
            }

            id = R.id.tvPairedServer;
            TextView tvPairedServer = ViewBindings.findChildViewById(rootView, id);
            if (tvPairedServer == null) {
                break missingId;
            }

            // Last required view; passing this check means every view argument to the constructor
            // is non-null.
            id = R.id.tvSyncStatus;
            TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvSyncStatus == null) {
                break missingId;
            }

            // The ScrollView cast throws ClassCastException if the layout root is another type,
            // even though every child was found.
            return new ActivityMainBinding((ScrollView) rootView, btnGrantStoragePermission,
                    btnRefreshCode, btnSyncNow, btnUnpair, cbAutoOpen, cbBackgroundSync,
                    containerRecentBooks, etServerUrl, layoutPaired, layoutStoragePermissionWarning,
                    layoutUnpaired, tvAppVersion, tvCompatibilityProfile, tvNoRecentBooks,
                    tvPairCode, tvPairInstructions, tvPairStatus, tvPairedDeviceName, tvPairedServer,
                    tvSyncStatus);
        }
        // The name has the package:type/name form, for example
        // "co.belsavo.dapim.bridge:id/btnSyncNow"; an id the resources cannot resolve makes
        // getResourceName throw Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing rather than returning null means a caller never holds a binding with unset
        // fields.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
