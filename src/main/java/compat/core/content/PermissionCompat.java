package compat.core.content;

import android.content.Context;
import android.os.Process;

public class PermissionCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
