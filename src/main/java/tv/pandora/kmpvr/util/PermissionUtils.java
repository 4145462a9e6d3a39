/*
 * Runtime-permission helpers for an Activity. requestPermission tells a PermissionCallback whether
 * a permission is already held and, if it is not, hands back a retry action that asks for it;
 * ensurePermission only checks; openAppSettings sends the user to the app's system settings page.
 */
package tv.pandora.kmpvr.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public class PermissionUtils {

    public interface PermissionCallback {
        public void onPermissionGranted ();

        /**
         * retry issues the system request with the original request code; the outcome goes to the
         * activity's permission-result callback, not to this interface.
         */
        public void onPermissionRequired (Runnable retry);
    }

    public static void openAppSettings (Activity activity, int requestCode) {
        Intent i = new Intent();
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: data uri selects this app's details page; NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep that screen out of history and recents, and leaving it returns
        // requestCode to onActivityResult.
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivityForResult(i, requestCode);
    }

    public static void requestPermission (final Activity activity, final String permission, final int requestCode, PermissionCallback callback) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // Both not-granted branches do the same thing, so the rationale check only changes the
            // debug message; with a null callback no request is made at all.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // explain why permission is required
                DebugLog.logDebug("mun", "permission :1 false");
                if (callback == null)
                    return;
                callback.onPermissionRequired(new Runnable() {
                    @Override
                    public void run() {
                        android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                });
            } else {
                // don't need to explain, just request again.
                DebugLog.logDebug("mun", "permission :2 false");
                if (callback == null)
                    return;
                callback.onPermissionRequired(new Runnable() {
                    @Override
                    public void run() {
                        android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                });
            }
        } else {
            // permission is granted
            DebugLog.logDebug("mun", "permission : true");
            // When the permission is already granted, onPermissionGranted is called synchronously
            // before this method returns.
            if (callback != null)
                callback.onPermissionGranted();
        }
    }

    // return true if permission is ok
    public static boolean ensurePermission (Activity activity, final String permission, int requestCode) {
        // Below Marshmallow permissions are granted at install time, so true is returned without
        // checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        // Returns false when the permission is missing but never prompts; the caller must request
        // it, e.g. through requestPermission.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            return false;
        } else
            return true;
    }
}
