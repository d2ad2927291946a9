package com.example.txtreader.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ImagePathHelper
{
    /**
     * The file path of a picked image: a file Uri's own path, or the media store's DATA column of a
     * content Uri. null when neither gives one.
     */
    public static String getPathFromUri(Context context, Uri uri)
    {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
                path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }
}
