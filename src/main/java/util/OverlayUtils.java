/*
 * Static helpers for the overlay permission, its settings screen, the shared "overlay" prefs, and
 * starting or stopping the overlay service.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.movenoww.movenoww_driver.DriverOverlayService;

/**
 * Helpers shared by the channel handler, the overlay service and the bubble's touch listener.
 */
public final class OverlayUtils {
    private OverlayUtils() {
    }

    public static int clamp(int value, int min, int max) {
        // Keeps value within [min, max]: clamp(1200, 0, 1000) is 1000, and when min exceeds max,
        // min wins.
        return Math.max(min, Math.min(value, max));
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("overlay", Context.MODE_PRIVATE);
    }

    // Below API 23 the permission is granted at install time.
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    public static Intent overlaySettingsIntent(Context context) {
        // The package URI opens this app's own entry in the overlay settings.
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
    }

    // Online runs the overlay service, which shows the bubble; it cannot draw without the permission.
    public static void setOnline(Context context, boolean online) {
        Intent intent = new Intent(context, DriverOverlayService.class);
        // Going offline, or going online without the permission, stops the service, whose
        // onDestroy removes its windows.
        if (online && canDrawOverlays(context)) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }
}
