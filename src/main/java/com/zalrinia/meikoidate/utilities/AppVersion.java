package com.zalrinia.meikoidate.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppVersion {

    private static final String TAG = "AppVersion";

    /**
     * The versionName from the manifest, or "" when the package cannot be read.
     */
    public static String getString(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }
    }
}
