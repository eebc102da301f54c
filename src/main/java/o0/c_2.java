package o0;

import android.view.View;
import android.view.ViewGroup;

/**
 * View lookup for the generated bindings.
 */
public final class c_2 {
    private c_2() {
    }

    /**
     * Finds the view with the given id below root (root itself is not matched); null when absent.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T s(View root, int id) {
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }
}
