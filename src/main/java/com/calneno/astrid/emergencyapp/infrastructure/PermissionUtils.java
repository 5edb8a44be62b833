/*
 * Static wrappers over AndroidX for checking and requesting runtime permissions. checkAndRequest
 * reports the current state and starts a request if a permission is missing. The outcome arrives
 * later in the activity's permission result callback.
 */
package com.calneno.astrid.emergencyapp.infrastructure;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.calneno.astrid.emergencyapp.Permission;

import java.util.Arrays;
import java.util.List;

public class PermissionUtils {

    /**
     * Returns false when it had to ask, even if the user grants the permission afterwards.
     */
    public static boolean checkAndRequest(Activity activity, String permission, int requestCode) {
        boolean havePermission = checkPermission(activity, permission);
        if (!havePermission) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        return havePermission;
    }

    /**
     * Unpacks the Permission's string and request code into the overload above.
     */
    public static boolean checkAndRequest(FragmentActivity activity, Permission permission) {
        return checkAndRequest(activity, permission.permissionString(), permission.requestCode());
    }

    public static void requestMultiple(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean checkPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True if any permission is not granted and no rationale should be shown. Android also reports
     * this before the first request. An empty array gives false.
     */
    public static boolean havePermanentlyDisabledPermissions(Activity activity, String[] perms) {
        for (String permission : perms) {
            if (!PermissionUtils.checkPermission(activity, permission)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty array gives true, and the first missing permission ends the check.
     */
    public static boolean havePermissions(Activity activity, String[] perms) {
        for (String permission : perms) {
            if (!PermissionUtils.checkPermission(activity, permission))
                return false;
        }
        return true;
    }

    public static boolean denied(int requestCode, int expectedRequestCode, int[] grantResults, String permission) {
        return !granted(requestCode,expectedRequestCode,grantResults,permission);
    }

    public static boolean granted(int requestCode, int expectedRequestCode, int[] grantResults, String permission ) {
        return requestCode == expectedRequestCode && contains(grantResults, permission);
    }

    private static boolean contains(final int[] arr, final String key) {
        final List<?> list = Arrays.asList(arr);
        return list.contains(key);
    }
}
