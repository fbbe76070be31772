package compat.core.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PermissionRequestCompat {

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        if (permissions.length > 0) {
            activity.requestPermissions(permissions, requestCode);
        } else {
            // Android refuses a request with nothing to ask: its (empty) answer comes back at once
            new Handler(Looper.getMainLooper()).post(
                    () -> activity.onRequestPermissionsResult(requestCode, permissions, new int[0]));
        }
    }
}
