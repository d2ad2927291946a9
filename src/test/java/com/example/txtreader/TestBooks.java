package com.example.txtreader;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.example.txtreader.model.BookPageFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start class share: books on the emulated storage, the storage grant, and
 * waiting for the app's background work.
 */
final class TestBooks
{
    private static final String WORDS = "天地玄黄宇宙洪荒日月盈昃辰宿列张寒来暑往秋收冬藏闰余成岁律吕调阳云腾致雨露结为霜";

    /**
     * Mounts the emulated external storage and returns its root.
     */
    static File storage()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStorageDirectory();
    }

    static void grantStorage()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static File write(File folder, String name, String text, String charset) throws IOException
    {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
        return file;
    }

    /**
     * A book of chapters titled "第N章 ..." with paragraphs of Chinese text.
     */
    static String chapters(int count, int paragraphs)
    {
        StringBuilder text = new StringBuilder();
        int k = 0;
        for (int c = 1; c <= count; c++)
        {
            text.append("第").append(c).append("章 开始\n");
            for (int p = 0; p < paragraphs; p++)
            {
                text.append("\u3000\u3000");
                for (int i = 0; i < 60 + (p * 37) % 90; i++)
                    text.append(WORDS.charAt(k++ % WORDS.length()));
                text.append("。\n");
            }
        }
        return text.toString();
    }

    /**
     * Waits while any thread runs the named method, running the main looper's posts meanwhile.
     */
    static void waitWhileRunning(String method) throws InterruptedException
    {
        for (int i = 0; i < 600 && running(method); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean running(String method)
    {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
        {
            for (StackTraceElement element : stack)
            {
                if (element.getMethodName().equals(method))
                    return true;
            }
        }
        return false;
    }

    /**
     * The reader opens its book in the background; this waits until its loading task has ended
     * (it clears progressReady last) and returns the reader's page factory.
     */
    static BookPageFactory waitForPage(ReadActivity reader) throws InterruptedException
    {
        for (int i = 0; i < 500; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            BookPageFactory page = ReflectionHelpers.getField(reader, "reader");
            boolean loading = ReflectionHelpers.getField(reader, "progressReady");
            if (!loading && page.lines != null && !page.lines.isEmpty())
                return page;
            Thread.sleep(20);
        }
        throw new AssertionError("the reader did not open its book");
    }
}
