package com.example.txtreader.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.text.Normalizer;

import pinyin.lib.core.PinyinConverter;
import pinyin.lib.core.format.PinyinFormat;

/**
 * Text helpers: the clipboard, first letters, and the line tests of the page layout.
 */
public class ClipboardHelper
{
    public static void copyToClipboard(String text, Context context)
    {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * The first character of a name, or for a Chinese character the first letter of its pinyin,
     * without its tone mark. An empty name gives "".
     */
    public static String getFirstLetterOf(String name)
    {
        if (name == null || name.length() == 0)
            return "";
        String first = name.substring(0, 1);
        if (first.matches("[\\u4e00-\\u9fa5]"))
        {
            String pinyin = PinyinConverter.toPinyin(first, new PinyinFormat(), "");
            if (pinyin.length() > 0)
                return Normalizer.normalize(pinyin, Normalizer.Form.NFD).substring(0, 1);
        }
        return first;
    }

    /**
     * Takes blanks and full-width spaces off both ends. A line end stays: the page layout counts
     * its bytes back into the file position.
     */
    public static String trimBlank(String text)
    {
        int start = 0;
        int end = text.length();
        while (start < end && isBlank(text.charAt(start)))
            start++;
        while (end > start && isBlank(text.charAt(end - 1)))
            end--;
        return text.substring(start, end);
    }

    /**
     * True for a line that starts inside a multi-byte character: its first bytes did not decode.
     * An empty line is not ignorable, so stepping forward stops at the end of a file.
     */
    public static boolean isIgnorable(String line)
    {
        return line.length() > 0 && line.charAt(0) == '\uFFFD';
    }

    private static boolean isBlank(char c)
    {
        return c == ' ' || c == '\t' || c == '\u3000' || c == '\u00A0';
    }
}
