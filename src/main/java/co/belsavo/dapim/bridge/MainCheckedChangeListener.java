/*
 * One checkbox listener class serves two preferences: the action code fixed at construction routes
 * each checked-state change, with the view and new state, to a static MainActivity handler.
 */
package co.belsavo.dapim.bridge;

import android.widget.CompoundButton;

public final class MainCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    
    /**
     * Passed as the first argument so the static handlers act on this activity.
     */
    public final MainActivity activity;

    public MainCheckedChangeListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch(action) {
            case 0: MainActivity.onAutoOpenChanged(activity, view, isChecked); break;
            // Any action other than 0, including negatives, goes to onBackgroundSyncChanged.
            default: MainActivity.onBackgroundSyncChanged(activity, view, isChecked); break;
        }
    }
}
