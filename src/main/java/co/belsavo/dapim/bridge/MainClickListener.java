/*
 * One click listener class serves four buttons: the action code fixed at construction picks which
 * static MainActivity handler receives the activity and the clicked view.
 */
package co.belsavo.dapim.bridge;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch(action) {
            case 0: MainActivity.onGrantStoragePermissionClicked(activity, v); break;
            case 1: MainActivity.onRefreshCodeClicked(activity, v); break;
            case 2: MainActivity.onSyncNowClicked(activity, v); break;
            // Action 3 and any value outside 0 to 2 go to the unpair handler.
            default: MainActivity.onUnpairClicked(activity, v); break;
        }
    }
}
