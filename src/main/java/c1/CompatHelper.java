/*
 * Static wrappers that forward to single framework calls: checking or requesting runtime
 * permissions on a MainActivity, fetching the NotificationManager from a BridgeSyncService,
 * setting gravity and size on layer 1 of a LayerDrawable, and setting a StaticLayout builder's
 * text direction. Permission requests carry the distinct request codes 101 and 102.
 */
package c1;

import android.app.NotificationManager;
import android.graphics.drawable.LayerDrawable;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.view.Gravity;

import co.belsavo.dapim.bridge.BridgeSyncService;
import co.belsavo.dapim.bridge.MainActivity;

public abstract class CompatHelper {
    public static int checkNotificationPermission(MainActivity activity) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, as checkSelfPermission
        // does.
        return activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS");
    }

    public static NotificationManager getNotificationManager(BridgeSyncService service) {
        return service.getSystemService(NotificationManager.class);
    }

    public static void setLayerGravity(LayerDrawable drawable) {
        // Index 1 addresses the second layer, counting from 0.
        drawable.setLayerGravity(1, Gravity.CENTER);
    }

    public static void setLayerSize(LayerDrawable drawable, int width, int height) {
        drawable.setLayerSize(1, width, height);
    }

    public static void setTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic heuristic) {
        builder.setTextDirection(heuristic);
    }

    public static void requestPermissionsCode102(MainActivity activity, String[] permissions) {
        activity.requestPermissions(permissions, 102);
    }

    public static int checkStoragePermission(MainActivity activity) {
        return activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public static void requestPermissionsCode101(MainActivity activity, String[] permissions) {
        activity.requestPermissions(permissions, 101);
    }
}
