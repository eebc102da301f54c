package co.belsavo.dapim.bridge;

import android.widget.CompoundButton;

/**
 * action picks the MainActivity handler; the view and checked state are passed through unchanged.
 */
public final class MainCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    
    public final MainActivity activity;

    public MainCheckedChangeListener(MainActivity activity, int i) {
    this.action = i;
    this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch(action) {
            case 0: MainActivity.d(activity, view, isChecked); break;
            // Any action other than 0, including negatives, goes to e.
            default: MainActivity.e(activity, view, isChecked); break;
        }
    }
}
