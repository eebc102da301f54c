package co.belsavo.dapim.bridge;

import android.view.View;

/**
 * One listener class serves several views; action picks which MainActivity handler runs.
 */
public final class MainClickListener implements View.OnClickListener {
    public final int action;
    
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int i) {
    this.action = i;
    this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch(action) {
            case 0: MainActivity.j(activity, v); break;
            case 1: MainActivity.i(activity, v); break;
            case 2: MainActivity.f(activity, v); break;
            // Every action other than 0, 1 and 2, negatives included, lands here.
            default: MainActivity.h(activity, v); break;
        }
    }
}
