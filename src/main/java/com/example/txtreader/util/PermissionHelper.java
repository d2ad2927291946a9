package com.example.txtreader.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper
{
    /**
     * True when every permission is granted already; else asks for the missing ones, whose answer
     * comes back to onRequestPermissionsResult with requestCode.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, String[] permissions, int rationale, int requestCode)
    {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return true;
        requestPermission(activity, missing.toArray(new String[0]), rationale, requestCode);
        return false;
    }

    /**
     * Asks for the permissions, telling why when the user has refused before. WRITE_SETTINGS is
     * granted on the system's own screen, whose answer comes back to onActivityResult.
     */
    public static void requestPermission(Activity activity, String[] permissions, int rationale, int requestCode)
    {
        for (String permission : permissions)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            {
                Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
                break;
            }
        }
        if (permissions.length == 1 && android.Manifest.permission.WRITE_SETTINGS.equals(permissions[0]))
            checkPermission(activity, requestCode);
        else
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * True when the app may change system settings (the screen brightness); else opens the
     * system's screen to grant it, whose answer comes back to onActivityResult with requestCode.
     */
    public static boolean checkPermission(Activity activity, int requestCode)
    {
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(activity))
            return true;
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
        return false;
    }
}
