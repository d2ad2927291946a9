/*
 * Drives the app under Robolectric from system properties. open selects the reader path; otherwise
 * books selects which .txt files are copied into storage before the shelf is built. Both paths end
 * by drawing the decor view into a PNG through save.
 */
package com.example.txtreader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.txtreader.model.BookPageFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app the way a phone would, with Robolectric as the host:
 * mvn -B test -Dtest=Launch -Dbooks=FOLDER puts FOLDER's .txt files on the emulated storage,
 * grants the storage permissions, starts the launcher activity, lets its scan finish, prints the
 * shelf and saves target/shelf.png. With -Dopen=FILE.txt it hands FILE.txt to the reader with
 * ACTION_VIEW instead, prints the page's lines and saves target/page.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch
{
    @Test
    public void start() throws Exception
    {
        File storage = TestBooks.storage();
        TestBooks.grantStorage();
        Application app = RuntimeEnvironment.getApplication();
        String open = System.getProperty("open");
        if (open != null)
        {
            // getAbsoluteFile resolves a relative -Dopen path against the working directory, so
            // the Uri is a full file Uri.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open).getAbsoluteFile()));
            ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, intent).setup().windowFocusChanged(true).get();
            BookPageFactory page = TestBooks.waitForPage(reader);
            // Null entries in page.lines print as a divider. The "%%%%%%" separator and
            // non-breaking spaces are stripped so the line reads plainly.
            for (String line : page.lines)
                System.out.println(line == null ? "----" : line.replace("%%%%%%", "").replace("\u00A0", ""));
            save(reader, "page.png");
            return;
        }
        String books = System.getProperty("books");
        if (books != null)
        {
            File[] files = new File(books).listFiles();
            // listFiles gives null for a missing folder or a path that is not a folder; the loop
            // then copies nothing instead of throwing.
            for (File file : files == null ? new File[0] : files)
            {
                // The suffix test ignores case, so .TXT files are copied too. REPLACE_EXISTING
                // lets a rerun overwrite earlier copies.
                if (file.getName().toLowerCase().endsWith(".txt"))
                    Files.copy(file.toPath(), new File(storage, file.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shelf = Robolectric.buildActivity(MainActivity.class, launcher).setup().windowFocusChanged(true).get();
        TestBooks.waitWhileRunning("scanAllBooks");
        RecyclerView list = (RecyclerView) shelf.findViewById(R.id.e_);
        System.out.println("shelf: " + list.getAdapter().getItemCount() + " books");
        // getChildCount counts only rows laid out on the 640dp-high screen, so fewer names may
        // print than the adapter's item count.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.d2)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.d4)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.d3)).getText());
        }
        save(shelf, "shelf.png");
    }

    private static void save(Activity activity, String name) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either dimension
        // is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must exist, as it does under Maven; otherwise FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", name)))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name);
    }
}
