/*
 * Converts dp to pixels and reads the screen, status-bar and navigation-bar sizes from the display
 * metrics and the framework's own dimen resources. It also hides or shows the navigation bar by
 * setting or clearing two immersive flags on the decor view.
 */
package com.example.txtreader.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DisplayUtils
{
    public static int dpToPx(Context context, float dp)
    {
        // Adding 0.5 before the cast rounds to nearest: 3dp at density 1.5 is 4.5, and adding 0.5
        // gives 5 rather than 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context)
    {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context)
    {
        return getSystemDimension(context, "status_bar_height");
    }

    /**
     * 0 on a device whose keys are hardware keys.
     */
    public static int getNavigationBarHeight(Context context)
    {
        return hasNavigationBar(context) ? getSystemDimension(context, "navigation_bar_height") : 0;
    }

    public static boolean hasNavigationBar(Context context)
    {
        // A bar counts as present only when the device reports neither a permanent menu key nor a
        // hardware back key.
        return !ViewConfiguration.get(context).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * Hides the navigation bar; it comes back for a while when the user swipes from the edge.
     */
    public static void hideSystemUi(Activity activity)
    {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showSystemUi(Activity activity)
    {
        View decor = activity.getWindow().getDecorView();
        // Clears only the two flags that hideSystemUi sets and keeps every other visibility flag.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }

    private static int getSystemDimension(Context context, String name)
    {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the framework has no dimen by that name, which yields 0
        // pixels.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
