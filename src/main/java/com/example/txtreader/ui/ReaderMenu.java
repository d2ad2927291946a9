package com.example.txtreader.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.txtreader.R;
import com.example.txtreader.util.DisplayUtils;
import com.example.txtreader.util.ReaderColors;

import java.io.File;
import java.util.Arrays;

/**
 * The reader's menu, shown at the bottom of the page. Every control calls the reader's click
 * listener, and the seek bar its seek bar listener.
 */
public class ReaderMenu extends PopupWindow
{
    /**
     * Fonts are the .ttf and .otf files the user puts in this folder of the primary storage.
     */
    private static final String FONT_FOLDER = "fonts";
    private static final int[] CONTROLS = {R.id.k, R.id.l, R.id.m, R.id.exit, R.id.dp, R.id.dq, R.id.dr,
            R.id.ds, R.id.dt, R.id.dv, R.id.dx, R.id.dy, R.id.dz, R.id.e0, R.id.e1, R.id.e2, R.id.e3,
            R.id.e4, R.id.e5, R.id.e6};

    /**
     * Its tag is the setting the seek bar controls: 1 progress, 2 text size, 3 line spacing, 4
     * brightness, 5 margin, 6 letter spacing, 10 paragraph spacing.
     */
    public View seekModeView;
    public SeekBar seekBar;
    public LinearLayout tabBar;
    /**
     * The list of choices; its tag says which is shown: 7 background colours, 8 fonts, 9 text
     * colours.
     */
    public LinearLayout selectedTab;
    public View brightnessButton;
    public TextView nightModeLabel;
    public View backgroundColorTab;
    public View textColorTab;
    public View fontTab;

    private final Activity activity;
    private final View.OnClickListener clickListener;

    public ReaderMenu(Activity activity, View.OnClickListener clickListener,
                      SeekBar.OnSeekBarChangeListener seekBarListener)
    {
        super(activity.getLayoutInflater().inflate(R.layout.reader_menu, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        this.clickListener = clickListener;
        View view = getContentView();
        for (int id : CONTROLS)
            view.findViewById(id).setOnClickListener(clickListener);
        seekBar = view.findViewById(R.id.menu_seek_bar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekModeView = view.findViewById(R.id.menu_seek_row);
        seekModeView.setTag(1);
        tabBar = view.findViewById(R.id.menu_tab_bar);
        selectedTab = view.findViewById(R.id.menu_list);
        selectedTab.setTag(7);
        brightnessButton = view.findViewById(R.id.dp);
        nightModeLabel = view.findViewById(R.id.ds);
        backgroundColorTab = view.findViewById(R.id.e4);
        textColorTab = view.findViewById(R.id.e5);
        fontTab = view.findViewById(R.id.e6);
        // A background lets a touch outside the menu and the back key dismiss it.
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.menu_background)));
        setOutsideTouchable(true);
        showBackgroundColors();
    }

    public void showBackgroundColors()
    {
        showColors(ReaderColors.backgroundColors);
    }

    public void showTextColors()
    {
        showColors(ReaderColors.textColors);
    }

    /**
     * The default font first (its tag is null), then each font file, shown in its own face, with
     * its path as the tag.
     */
    public void showFonts()
    {
        selectedTab.removeAllViews();
        addFont(activity.getString(R.string.menu_default_font), Typeface.DEFAULT, null);
        File[] files = new File(Environment.getExternalStorageDirectory(), FONT_FOLDER).listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File file : files)
        {
            String name = file.getName();
            String lower = name.toLowerCase();
            if (lower.endsWith(".ttf") || lower.endsWith(".otf"))
                addFont(name.substring(0, name.length() - 4), Typeface.createFromFile(file), file.getPath());
        }
    }

    private void showColors(int[] colors)
    {
        selectedTab.removeAllViews();
        int size = DisplayUtils.dpToPx(activity, 36);
        int margin = DisplayUtils.dpToPx(activity, 6);
        for (int color : colors)
        {
            View swatch = new View(activity);
            swatch.setBackground(new ColorDrawable(color));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            swatch.setOnClickListener(clickListener);
            selectedTab.addView(swatch, params);
        }
    }

    private void addFont(String label, Typeface typeface, String path)
    {
        TextView item = new TextView(activity);
        item.setText(label);
        item.setTypeface(typeface);
        item.setTag(path);
        item.setGravity(Gravity.CENTER);
        item.setTextColor(ContextCompat.getColor(activity, R.color.menu_text));
        int padding = DisplayUtils.dpToPx(activity, 10);
        item.setPadding(padding, 0, padding, 0);
        item.setOnClickListener(clickListener);
        selectedTab.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
