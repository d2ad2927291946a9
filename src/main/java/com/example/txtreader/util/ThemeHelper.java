package com.example.txtreader.util;

import android.content.Context;

public class ThemeHelper
{
    /**
     * Both screens write "time_mode" to "reader_settings": 2 is night, 1 is day.
     */
    public static boolean isNightMode(Context context)
    {
        return context.getSharedPreferences("reader_settings", Context.MODE_PRIVATE)
                .getInt("time_mode", 1) == 2;
    }
}
