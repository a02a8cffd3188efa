package com.zalrorio.documentscanner.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks. A permission the user denied while the system offered no rationale
 * (the "don't ask again" case) is remembered, so that clickedOnNeverAskAgain can tell it from a
 * permission never asked for (for which the system offers no rationale either).
 */
public final class PermissionUtils {

    private static final String PREFERENCES_NAME = "permission_requests";

    private PermissionUtils() {
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Records each denial made with "don't ask again", and forgets it once the permission is
     * granted. Call it from the activity's onRequestPermissionsResult.
     */
    public static void onRequestPermissionsResult(Activity activity, String[] permissions, int[] grantResults) {
        SharedPreferences.Editor editor = preferences(activity).edit();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean neverAskAgain = grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
            editor.putBoolean(permissions[i], neverAskAgain);
        }
        editor.apply();
    }

    /**
     * True when one of the permissions is still denied and the user chose "don't ask again" for
     * it: a request would not show the system prompt, only the app settings can grant it.
     */
    public static boolean clickedOnNeverAskAgain(Activity activity, String[] permissions) {
        SharedPreferences preferences = preferences(activity);
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)
                    && preferences.getBoolean(permission, false)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    private static SharedPreferences preferences(Activity activity) {
        return activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
