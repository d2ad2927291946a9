/*
 * Controls screen brightness at two levels: the system setting in Settings.System and the current
 * window's override. setBrightness writes both levels, while enableSystemBrightness clears only
 * the window override.
 */
package com.example.txtreader.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Screen brightness, 0 to 255. Setting it needs the WRITE_SETTINGS grant.
 */
public class BrightnessHelper
{
    public static void setBrightness(Activity activity, int brightness)
    {
        ContentResolver resolver = activity.getContentResolver();
        // Manual mode is written before the level, so the system applies the stored level rather
        // than its automatic one.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        // The window takes a fraction: 255 gives 1.0 and 128 gives about 0.50. The float divisor
        // stops integer division from flooring it to 0.
        setWindowBrightness(activity, brightness / 255f);
    }

    /**
     * Hands the screen brightness back to the system.
     */
    public static void enableSystemBrightness(Activity activity)
    {
        setWindowBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    public static int getSystemBrightness(Context context)
    {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
    }

    private static void setWindowBrightness(Activity activity, float value)
    {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.screenBrightness = value;
        activity.getWindow().setAttributes(attributes);
    }
}
