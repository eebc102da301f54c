/*
 * Static wrapper that passes a Path to Outline.setConvexPath.
 */
package c1;

import android.graphics.Outline;
import android.graphics.Path;

public abstract class OutlineCompat {
    public static void setConvexPath(Outline outline, Path path) {
        outline.setConvexPath(path);
    }
}
