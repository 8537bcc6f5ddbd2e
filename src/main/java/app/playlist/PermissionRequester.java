/*
 * Checks which of the given permissions are still missing and either reports readiness at once or
 * requests only those missing ones. The activity, request code and callback are kept in fields for
 * later use. Both immediate paths cast the callback to StoragePermissionCallback, so callers must
 * pass that subinterface.
 */
package app.playlist;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

public class PermissionRequester {

    public Activity activity;
    public PermissionResultCallback callback;
    public int requestCode;

    public void request(Activity activity, String[] permissions, int requestCode, PermissionResultCallback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;

        // Before Android M, permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ((StoragePermissionCallback) callback).onStorageReady();
            return;
        }

        ArrayList<String> permissionsId = new ArrayList<>();
        Collections.addAll(permissionsId, permissions);

        ArrayList<String> missingPermissions = new ArrayList<>();

        for (String permission : permissionsId) {

            int mPermissionResult = ContextCompat.checkSelfPermission(this.activity, permission);
            if (mPermissionResult != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (missingPermissions.isEmpty()) {
            ((StoragePermissionCallback) this.callback).onStorageReady();
            return;
        }

        // No callback is made here; the outcome arrives later through the activity's permission
        // result handling with the stored request code.
        ActivityCompat.requestPermissions(this.activity, missingPermissions.toArray(new String[0]), this.requestCode);
    }

    public interface PermissionResultCallback {
        void showPermissionWarning();
    }

    public interface StoragePermissionCallback extends PermissionResultCallback {
        void onStorageReady();
    }
}
