/*
 * Holds the reader's colour choices as packed ARGB ints, parsed once when the class loads.
 */
package com.example.txtreader.util;

import android.graphics.Color;

/**
 * The reader's day colours: the defaults and those its menu offers.
 */
public class ReaderColors
{
    public static final int defaultTextColor = Color.parseColor("#2B2B2B");
    public static final int defaultBackgroundColor = Color.parseColor("#C7EDCC");

    /**
     * Six background choices, the first being defaultBackgroundColor.
     */
    public static final int[] backgroundColors = {
            defaultBackgroundColor,
            Color.parseColor("#F5EBD3"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E6E6E6"),
            Color.parseColor("#0D5661"),
            Color.parseColor("#3A3A3A")
    };

    /**
     * Six text choices, the first being defaultTextColor. Color.parseColor throws
     * IllegalArgumentException on a malformed string, so a bad entry would fail class loading.
     */
    public static final int[] textColors = {
            defaultTextColor,
            Color.parseColor("#000000"),
            Color.parseColor("#5B4636"),
            Color.parseColor("#0D5661"),
            Color.parseColor("#E6E6E6"),
            Color.parseColor("#FFFFFF")
    };
}
