/*
 * Robolectric tests for adding books through MainActivity's import dialog. The test builds the
 * screen that was started: SearchTxtActivity, which lists scanned books that are not opened, or
 * FileSelectActivity, a folder browser. It then hands the screen's result back to MainActivity and
 * checks the visible rows against the BookUris and BookTable rows. setUp points each test at
 * emulated storage with a 小说 folder, and each test writes the files it needs.
 */
package com.example.txtreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.txtreader.model.TxtReaderContentProvider.BookTable;
import com.example.txtreader.model.TxtReaderContentProvider.BookUris;
import com.example.txtreader.util.BookStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImportTest
{
    private File root;
    private File novels;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception
    {
        root = TestBooks.storage();
        novels = new File(root, "小说");
        TestBooks.grantStorage();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // commit() writes at once, so activities built later in the test already read
        // main_top_know_edit as true.
        RuntimeEnvironment.getApplication().getSharedPreferences("main_top_pref", 0).edit()
                .putBoolean("main_top_know_edit", true).commit();
    }

    private void writeBooks(String... names) throws Exception
    {
        for (String name : names)
            TestBooks.write(novels, name + ".txt", TestBooks.chapters(3, 5), "UTF-8");
    }

    private static MainActivity shelf() throws InterruptedException
    {
        // setup() takes the activity through create to resume and makes it visible. The method
        // returns only after waitWhileRunning for scanAllBooks returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBooks.waitWhileRunning("scanAllBooks");
        return main;
    }

    /** Taps the add button, picks the import way in the dialog, confirms; returns what was started. */
    private static IntentForResult importBy(MainActivity main, int way)
    {
        main.findViewById(R.id.cr).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(way).performClick();
        dialog.findViewById(R.id.d_).performClick();
        // Robolectric records an activity started for result without starting it. This returns its
        // intent and request code so the test can build that screen itself.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static void handBack(MainActivity main, IntentForResult started, Activity screen)
    {
        // Only a finished screen's result is passed on: receiveResult delivers its code and intent
        // to MainActivity's onActivityResult, matched by the intent that started it.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    private static List<String> texts(ViewGroup list, int id)
    {
        // Idling the main looper for 100 ms lets posted layout run so the list has child views.
        // Only laid-out children are read, not every adapter item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    private List<String> names(Uri table, String where)
    {
        List<String> names = new ArrayList<>();
        // Ordering by book_name lets the result be compared with a fixed list, and
        // try-with-resources closes the cursor.
        try (Cursor cursor = resolver.query(table, new String[]{"book_name"}, where, null, "book_name"))
        {
            while (cursor.moveToNext())
                names.add(cursor.getString(0));
        }
        return names;
    }

    private static void open(ListView list, String label)
    {
        for (int i = 0; i < list.getCount(); i++)
        {
            if (label.equals(list.getItemAtPosition(i)))
            {
                // Clicks by position with no view; the item id passed is the position.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no item equals label, so a missing folder or file fails the test by
        // name.
        throw new AssertionError(label + " is not listed");
    }

    private static List<String> labels(ListView list)
    {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            labels.add((String) list.getItemAtPosition(i));
        return labels;
    }

    @Test
    public void addTwoScannedBooks() throws Exception
    {
        // The expected search order 儿女英雄传, 红楼梦, 三国演义, 西游记 follows their pinyin initials E, H, S,
        // X, not the order in which the books were written.
        writeBooks("西游记", "红楼梦", "三国演义", "儿女英雄传");
        MainActivity main = shelf();
        IntentForResult started = importBy(main, R.id.f5);
        assertEquals(1, started.requestCode);
        SearchTxtActivity search = Robolectric.buildActivity(SearchTxtActivity.class, started.intent).setup().get();
        RecyclerView list = search.findViewById(R.id.search_txt_list);
        assertEquals(asList("儿女英雄传", "红楼梦", "三国演义", "西游记"), texts(list, R.id.search_txt_item_name));
        // Children 1 and 3 are 红楼梦 and 西游记, the two books expected on the shelf afterwards.
        list.getChildAt(1).performClick();
        list.getChildAt(3).performClick();
        search.findViewById(R.id.search_txt_confirm).performClick();
        handBack(main, started, search);

        List<String> added = asList("红楼梦", "西游记");
        List<String> rows = texts((ViewGroup) main.findViewById(R.id.e_), R.id.d2);
        // The shelf's row order is not what is checked, so rows are sorted in String order to
        // match added. In that order 红 (U+7EA2) precedes 西 (U+897F).
        rows.sort(null);
        assertEquals(added, rows);
        assertEquals(added, names(BookUris.CONTENT_URI, null));
        // Both added books must also carry if_opened = 1 in BookTable, the flag that keeps a row
        // out of the search list.
        assertEquals(added, names(BookTable.CONTENT_URI, "if_opened = 1"));
    }

    @Test
    public void addBrowsedFile() throws Exception
    {
        writeBooks("红楼梦", "西游记");
        MainActivity main = shelf();
        IntentForResult started = importBy(main, R.id.f6);
        // The browser is started with request code 4, the search screen with 1.
        assertEquals(4, started.requestCode);
        FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class, started.intent).setup().get();
        ListView list = select.findViewById(R.id.file_select_list);
        // Folder labels end with "/". One tap on a .txt label chooses the file and finishes the
        // screen, as handBack asserts.
        open(list, "小说/");
        open(list, "西游记.txt");
        handBack(main, started, select);

        assertEquals(asList("西游记"), texts((ViewGroup) main.findViewById(R.id.e_), R.id.d2));
        assertEquals(asList("西游记"), names(BookUris.CONTENT_URI, null));
    }

    @Test
    public void leavingWithoutChoiceKeepsShelf() throws Exception
    {
        writeBooks("红楼梦", "西游记");
        // The first scan runs before getOrCreate, so its if_opened update has a BookTable row for
        // 红楼梦 to mark. The second shelf then shows the book.
        shelf();
        BookStore.getOrCreate(new File(novels, "红楼梦.txt").getPath(), resolver);
        MainActivity main = shelf();
        assertEquals(asList("红楼梦"), texts((ViewGroup) main.findViewById(R.id.e_), R.id.d2));

        IntentForResult started = importBy(main, R.id.f5);
        SearchTxtActivity search = Robolectric.buildActivity(SearchTxtActivity.class, started.intent).setup().get();
        RecyclerView list = search.findViewById(R.id.search_txt_list);
        assertEquals(asList("西游记"), texts(list, R.id.search_txt_item_name));
        // Two taps on the only row select it and then deselect it, so confirming with nothing
        // chosen gives RESULT_CANCELED.
        list.getChildAt(0).performClick();
        list.getChildAt(0).performClick();
        search.findViewById(R.id.search_txt_confirm).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        handBack(main, started, search);

        started = importBy(main, R.id.f6);
        FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class, started.intent).setup().get();
        // Backing out leaves no result intent, and the shelf checked below must stay as it was.
        select.onBackPressed();
        assertNull(shadowOf(select).getResultIntent());
        handBack(main, started, select);

        assertEquals(asList("红楼梦"), texts((ViewGroup) main.findViewById(R.id.e_), R.id.d2));
        assertEquals(asList("红楼梦"), names(BookUris.CONTENT_URI, null));
        assertEquals(asList("红楼梦"), names(BookTable.CONTENT_URI, "if_opened = 1"));
    }

    @Test
    public void searchListsOnlyBooksOffTheShelfByFirstLetter()
    {
        // Each row holds a file name, book_name, book_name_firstletter and if_opened. Bb has
        // if_opened 1 and is left out. The rest sort by first letter B, M, Y, which gives Zz, Aa,
        // Kk regardless of their names.
        Object[][] rows = {{"k", "Kk", "Y", 0}, {"z", "Zz", "B", 0}, {"b", "Bb", "A", 1}, {"a", "Aa", "M", 0}};
        for (Object[] row : rows)
        {
            ContentValues values = new ContentValues();
            values.put("book_path", new File(novels, (String) row[0]).getPath());
            values.put("book_name", (String) row[1]);
            values.put("book_name_firstletter", (String) row[2]);
            values.put("parent_path", "小说");
            values.put("if_opened", (Integer) row[3]);
            resolver.insert(BookTable.CONTENT_URI, values);
        }
        SearchTxtActivity search = Robolectric.buildActivity(SearchTxtActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.search_txt_list);
        assertEquals(asList("Zz", "Aa", "Kk"), texts(list, R.id.search_txt_item_name));
        assertEquals(asList("小说", "小说", "小说"), texts(list, R.id.search_txt_item_folder));
    }

    @Test
    public void searchWithNothingLeftShowsNote()
    {
        // No MainActivity runs here, so no scan puts rows in BookTable.
        SearchTxtActivity search = Robolectric.buildActivity(SearchTxtActivity.class).setup().get();
        assertEquals(View.GONE, search.findViewById(R.id.search_txt_list).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_txt_empty).getVisibility());
        search.findViewById(R.id.search_txt_confirm).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
    }

    @Test
    public void browserListsFoldersThenTxtAndBackGoesUp() throws Exception
    {
        File old = new File(novels, "旧");
        TestBooks.write(old, "b.TXT", "x", "UTF-8");
        TestBooks.write(old, "A.txt", "x", "UTF-8");
        TestBooks.write(old, "c.md", "x", "UTF-8");
        TestBooks.write(old, ".d.txt", "x", "UTF-8");
        new File(old, "z").mkdirs();
        new File(old, ".hidden").mkdirs();
        FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class).setup().get();
        ListView list = select.findViewById(R.id.file_select_list);
        TextView path = select.findViewById(R.id.file_select_path);
        open(list, "小说/");
        open(list, "旧/");
        // The listing leaves out c.md, .d.txt and .hidden. It matches .TXT regardless of case and
        // puts folders, marked with a trailing slash, before files.
        assertEquals(asList("z/", "A.txt", "b.TXT"), labels(list));
        assertEquals(old.getAbsolutePath(), path.getText().toString());

        // Each back press climbs one folder and relabels the path. The press that reaches the
        // storage root leaves the screen open.
        select.onBackPressed();
        assertEquals(novels.getAbsolutePath(), path.getText().toString());
        assertEquals(asList("旧/"), labels(list));
        select.onBackPressed();
        assertEquals(root.getAbsolutePath(), path.getText().toString());
        assertFalse(select.isFinishing());
    }
}
