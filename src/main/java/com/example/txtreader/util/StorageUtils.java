package com.example.txtreader.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils
{
    /**
     * The roots of the mounted storage volumes: primary external storage first, then any other
     * volume found through the app's external files directories. Each volume appears once, even
     * when two paths lead to it.
     */
    public static String[] getStoragePaths(Context context)
    {
        List<String> roots = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        if (isStorageAvailable())
            addRoot(Environment.getExternalStorageDirectory(), roots, seen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Entries are null for volumes that are not available.
            File[] dirs = context.getExternalFilesDirs(null);
            if (dirs != null)
            {
                for (File dir : dirs)
                {
                    if (dir == null)
                        continue;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)))
                        continue;
                    // ".../Android/data/<package>/files" -> the volume root before "/Android/"
                    String path = dir.getAbsolutePath();
                    int end = path.indexOf("/Android/");
                    if (end > 0)
                        addRoot(new File(path.substring(0, end)), roots, seen);
                }
            }
        }
        return roots.toArray(new String[0]);
    }

    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static void addRoot(File root, List<String> roots, List<String> seen)
    {
        if (root == null)
            return;
        String key;
        try
        {
            key = root.getCanonicalPath();
        }
        catch (IOException e)
        {
            key = root.getAbsolutePath();
        }
        if (!seen.contains(key))
        {
            seen.add(key);
            roots.add(root.getAbsolutePath());
        }
    }
}
