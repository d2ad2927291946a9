/*
 * Static helpers for the activity window's status bar: one makes it see-through with the content
 * laid out beneath it, the other paints it one colour.
 */
package com.example.txtreader.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper
{
    /**
     * Lets the content (the shelf's cover picture, the reader's background photo) reach under a
     * transparent status bar.
     */
    public static void setTranslucent(Activity activity)
    {
        Window window = activity.getWindow();
        // API 21 and later get a transparent colour; 19 and 20 get the system's translucent flag;
        // older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= 21)
        {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // The status bar colour is drawn only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
            // FLAG_TRANSLUCENT_STATUS cleared.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        else if (Build.VERSION.SDK_INT >= 19)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Uses window calls from API level 21, so it is meant for devices on 21 or later.
     */
    public static void setStatusBarColor(Activity activity, int color)
    {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
