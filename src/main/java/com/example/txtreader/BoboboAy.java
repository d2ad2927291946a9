package com.example.txtreader;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base activity of the bookshelf and the reader.
 */
public class BoboboAy extends AppCompatActivity
{
    /**
     * True while a screen reads full screen: the navigation bar is hidden again whenever the
     * window gets the focus back.
     */
    protected boolean immersive;

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && immersive)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
