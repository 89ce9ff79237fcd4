/*
 * Reads the permissions the app's manifest requests and asks the system for all of them in one
 * call. GetAllPermissions returns an empty array rather than null when the lookup fails or nothing
 * is declared, so RequestAllPermission can loop over the result and pass it on without checks.
 */
package com.zy.run;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class Utilty {
    public static String[] GetAllPermissions(Activity _activity)
    {
        String[] retPer = new String[0];
        try {
            PackageInfo pinfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = pinfo.requestedPermissions;  //获取所有权限
            if (permissions != null) {
                retPer = permissions;
            }
        } catch (Exception e) {
        }

        return  retPer;
    }
    public static void RequestAllPermission(Activity _activity) {
        String[] permissions = GetAllPermissions(_activity);

        // Builds a newline-separated list that is used only for the debug log.
        String permisList = "";
        for (int i = 0; i < permissions.length; i++){
            permisList += permissions[i] + "\n";
        }
        Log.d("Unity",  permisList );
        // Request code 0 is the code the result callback receives.
        ActivityCompat.requestPermissions(_activity, permissions, 0);
    }
}
