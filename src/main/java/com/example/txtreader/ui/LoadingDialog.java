package com.example.txtreader.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A dialog that only shows a spinning progress bar while a long job runs.
 */
public class LoadingDialog extends Dialog
{
    public LoadingDialog(Context context, int theme)
    {
        super(context, theme);
        setContentView(new ProgressBar(context));
    }
}
