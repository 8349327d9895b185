package tk.torberex.o_droid.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class RuntimePermissionHelper {

    private static final int REQUEST_STORAGE = 77;

    private RuntimePermissionHelper() {
    }

    /**
     * True when the storage may be written; else, with request, asks for it through the fragment,
     * or through the activity when there is no fragment.
     */
    public static boolean checkAndRequestStoragePermission(Activity activity, Fragment fragment, boolean request) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) return true;
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (request && fragment != null) fragment.requestPermissions(permissions, REQUEST_STORAGE);
        else if (request) ActivityCompat.requestPermissions(activity, permissions, REQUEST_STORAGE);
        return false;
    }
}
