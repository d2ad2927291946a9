/*
 * Robolectric tests of the shelf screen, MainActivity, checked through what a user and the app's
 * storage can see. Each test writes txt files to emulated external storage, launches the activity,
 * waits for its background threads to finish, and then checks several things: the book tables read
 * through the content resolver, the RecyclerView rows, dialogs, toasts, started intents and shared
 * preferences. shelve builds the state of a book already on the shelf, and table reads either
 * table back sorted by path. Only one activity lives at a time, because start closes the previous
 * one first. idle advances the paused main looper by one second, so posted work runs before any
 * assertion.
 */
package com.example.txtreader;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable;
import com.example.txtreader.model.TxtReaderContentProvider.BookUris;
import com.example.txtreader.util.BookStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;


import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest
{
    /**
     * Both storage permissions, denied together in the permission test and compared against what
     * the activity requests.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Preference file the shelf keeps its top text, cover path, long-press choice, import mode and
     * scan start time in.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("main_top_pref", Context.MODE_PRIVATE);
    private File root;
    /**
     * The running activity, or null when none has been launched or close has torn it down.
     */
    private ActivityController<MainActivity> shelf;

    @Before
    public void mount()
    {
        // Every test starts with storage mounted and granted; the permission test denies it again
        // afterwards.
        root = TestBooks.storage();
        TestBooks.grantStorage();
    }

    /** Launches the shelf as a phone does: the window then gets the focus. */
    private void start()
    {
        // Closing first destroys any earlier activity, so its pause, stop and destroy hooks
        // persist state before the new launch reads it.
        close();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, resume and visible; the focus change is added on top of that,
        // as a real launch delivers it.
        shelf = Robolectric.buildActivity(MainActivity.class, launcher).setup().windowFocusChanged(true);
    }

    /** Launches the shelf and lets its threads end. */
    private MainActivity open() throws InterruptedException
    {
        // Snapshot taken before launching, so the threads the launch starts are exactly the new
        // ones.
        Set<Thread> before = threads();
        start();
        settle(before);
        return shelf.get();
    }

    private void close()
    {
        if (shelf != null)
            shelf.pause().stop().destroy();
        shelf = null;
    }

    private static Set<Thread> threads()
    {
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /** Joins the app's threads (scan, clean-up: "Thread-N") started since before. */
    private static void settle(Set<Thread> before) throws InterruptedException
    {
        // Joins only threads absent from the snapshot that carry the default "Thread-N" name,
        // waiting at most 20 s for each. scanAllBooks is then also waited out, with main-looper
        // posts run meanwhile, so the scan's UI updates land before any assertion.
        for (Thread thread : threads())
            if (!before.contains(thread) && thread.getName().matches("Thread-\\d+"))
                thread.join(20000);
        TestBooks.waitWhileRunning("scanAllBooks");
    }

    private static void idle()
    {
        // Advancing the clock by a full second also fires delayed posts, such as a long-press
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private RecyclerView list()
    {
        return (RecyclerView) shelf.get().findViewById(R.id.e_);
    }

    /** The rows as shown, "name | folder | progress", with the storage root as "~". */
    private List<String> rows()
    {
        // Idling first lets posted adapter updates bind and lay out, so every position has a view
        // holder.
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++)
        {
            View row = list().findViewHolderForAdapterPosition(i).itemView;
            // For example, root/书/甲.txt at progress 20 reads "甲 | ~/书 | 阅读至 20.0%".
            rows.add((text(row, R.id.d2) + " | " + text(row, R.id.d4) + " | " + text(row, R.id.d3))
                    .replace(root.getPath(), "~"));
        }
        return rows;
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void touch(int position, boolean hold)
    {
        idle();
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        // Row left and top are relative to the RecyclerView, so the touch lands 20 px inside the
        // row at its vertical middle, in the list's own coordinates.
        float x = row.getLeft() + 20, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Both events share the same downTime, so the list treats them as one gesture.
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding idles one second between down and up, which is longer than the long-press
        // timeout, so the list sees a long press; without holding it sees a tap.
        if (hold)
            idle();
        list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static Dialog dialog()
    {
        // Idling first lets a dialog shown from posted work appear before the latest one is read.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog)
    {
        // Reads the standard AlertDialog message view from the window's decor view.
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    private static void click(Dialog dialog, int id)
    {
        dialog.findViewById(id).performClick();
        // Idling after the click lets the button's handler and whatever it posts run to
        // completion.
        idle();
    }

    private Dialog add()
    {
        shelf.get().findViewById(R.id.cr).performClick();
        return dialog();
    }

    private static int checked(Dialog dialog, int group)
    {
        return ((RadioGroup) dialog.findViewById(group)).getCheckedRadioButtonId();
    }

    private Menu menu()
    {
        return ((NavigationView) shelf.get().findViewById(R.id.cs)).getMenu();
    }

    private void drawer(int item)
    {
        menu().performIdentifierAction(item, 0);
        idle();
    }

    private Intent started(Class<?> screen, int request)
    {
        // Takes the next queued start-for-result out of the queue, so each call checks a different
        // launch. It asserts both the target class and the request code.
        IntentForResult next = shadowOf(shelf.get()).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(request, next.requestCode);
        return next.intent;
    }

    private static String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    private void receive(Intent request, Intent result)
    {
        // Delivers RESULT_OK to onActivityResult under the request code recorded for that request
        // intent.
        shadowOf(shelf.get()).receiveResult(request, Activity.RESULT_OK, result);
    }

    private File book(String path) throws IOException
    {
        File file = new File(root, path);
        // One chapter of four paragraphs, 60, 97, 134 and 81 characters long. In UTF-8 this is
        // well over the 1024 bytes the scan test shows a book needs.
        return TestBooks.write(file.getParentFile(), file.getName(), TestBooks.chapters(1, 4), "UTF-8");
    }

    /** A book found, opened (if_opened 1) and read to progress at lastRead. */
    private File shelve(String path, double progress, long lastRead) throws IOException
    {
        // The order matters: the book is inserted into the found table, opened through
        // getOrCreate, and only then updated. The update matches by book_path in the shelf table,
        // so it would change nothing before getOrCreate creates the row.
        File file = book(path);
        ContentValues values = new ContentValues();
        values.put("book_path", file.getPath());
        resolver.insert(BookTable.CONTENT_URI, values);
        BookStore.getOrCreate(file.getPath(), resolver);
        values.clear();
        values.put("book_progress", progress);
        values.put("last_read_time", lastRead);
        resolver.update(BookUris.CONTENT_URI, values, "book_path = ?", new String[]{file.getPath()});
        return file;
    }

    /** Rows by path, columns joined by "|", paths relative to the storage root. */
    private List<String> table(Uri uri, String... columns)
    {
        List<String> rows = new ArrayList<>();
        // Rows come sorted by book_path. Column 0 must be book_path, because it is the one
        // stripped of the root prefix.
        try (Cursor cursor = resolver.query(uri, columns, null, null, "book_path"))
        {
            while (cursor.moveToNext())
            {
                // For example, root/小说/长篇/江湖.txt becomes 小说/长篇/江湖.txt.
                StringBuilder row = new StringBuilder(cursor.getString(0).replace(root.getPath() + "/", ""));
                for (int i = 1; i < columns.length; i++)
                    row.append("|").append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private List<String> found()
    {
        return table(BookTable.CONTENT_URI, "book_path");
    }

    private List<String> shelved()
    {
        return table(BookUris.CONTENT_URI, "book_path");
    }

    @Test
    public void firstRunPutsEveryBookOnStorageInTheTable() throws Exception
    {
        book("天地.txt");
        book("Story.TXT");
        book("小说/长篇/江湖.txt");
        open();
        // Path order puts ASCII "Story" before the CJK names. The name drops the extension
        // whatever its case, parent_path is empty for books at the root, and nested books carry
        // their folder relative to the root.
        assertEquals(asList("Story.TXT|Story||" + root, "天地.txt|天地||" + root,
                "小说/长篇/江湖.txt|江湖|小说/长篇|" + root),
                table(BookTable.CONTENT_URI, "book_path", "book_name", "parent_path", "sd_root"));
    }

    @Test
    public void scanLeavesOutSmallFilesExcludedNamesAndFolders() throws Exception
    {
        // 1024 spaces in US-ASCII make exactly 1024 bytes and 1023 spaces make 1023, so keeping
        // edge.txt and dropping small.txt pins the lower size limit at 1024 inclusive.
        TestBooks.write(root, "edge.txt", String.format("%1024s", ""), "US-ASCII");
        TestBooks.write(root, "small.txt", String.format("%1023s", ""), "US-ASCII");
        for (String path : new String[]{"readme_first.txt", "mylog.txt", "Readme说明.txt", "notes.md",
                "Backup/旧书.txt", "书库/Temp/缓存.txt", "logs小说/书.txt"})
            book(path);
        open();
        // Only these three pass: the readme_ and log name patterns, the non-txt file and the
        // Backup and Temp folders are all left out.
        assertEquals(asList("Readme说明.txt", "edge.txt", "logs小说/书.txt"), found());
    }

    @Test
    public void laterLaunchesAddNewFilesAndAfterAnHourDropGoneOnes() throws Exception
    {
        File first = book("天地.txt");
        File gone = book("旧书.txt");
        open();
        // Marking 天地 opened after the first scan lets the later containsAll check prove that
        // rescans keep its _id and if_opened.
        BookStore.getOrCreate(first.getPath(), resolver);
        List<String> rows = table(BookTable.CONTENT_URI, "book_path", "_id", "if_opened");
        assertTrue(gone.delete());
        book("新书.txt");
        // At 59 minutes since the stored scan start, the deleted 旧书 stays in the table; at 61 it
        // is dropped, so the cutoff lies between the two.
        backdate(59);
        open();
        assertEquals(asList("天地.txt", "新书.txt", "旧书.txt"), found());
        // Rescanning must not recreate rows: every earlier path, _id and if_opened triple is still
        // present.
        assertTrue(table(BookTable.CONTENT_URI, "book_path", "_id", "if_opened").containsAll(rows));
        backdate(61);
        open();
        assertEquals(asList("天地.txt", "新书.txt"), found());
    }

    private void backdate(int minutes)
    {
        String key = "bookchange_service_start_time";
        // Subtracts the minutes from the stored start time, for example 59 → 3,540,000 ms earlier,
        // counting from 0 if the key is absent.
        prefs.edit().putLong(key, prefs.getLong(key, 0) - minutes * 60000L).commit();
    }

    @Test
    public void shelfListsNewestReadFirstFinishedLastAndDropsGoneFiles() throws Exception
    {
        // Last-read times are 300, 400, 200 and 100. 戊 has the newest time, 500, but its file is
        // deleted.
        shelve("书/甲.txt", 20, 300);
        shelve("书/乙.txt", 100, 400);
        shelve("书/丙.txt", 33.3333, 200);
        shelve("书/丁.txt", 100, 100);
        assertTrue(shelve("书/戊.txt", 10, 500).delete());
        open();
        // Unfinished books come first, newest read first (甲 at 300 before 丙 at 200). Finished
        // books follow in the same order (乙 at 400 before 丁 at 100). 33.3333 displays as 33.33.
        assertEquals(asList("甲 | ~/书 | 阅读至 20.0%", "丙 | ~/书 | 阅读至 33.33%",
                "乙 | ~/书 | 阅读至 100.0%", "丁 | ~/书 | 阅读至 100.0%"), rows());
        // The deleted book's row is dropped from the shelf table too, leaving four.
        assertEquals(4, shelved().size());
    }

    @Test
    public void tappingARowOpensTheReaderAndItsResultUpdatesTheRow() throws Exception
    {
        shelve("甲.txt", 10, 200);
        File second = shelve("乙.txt", 50, 100);
        open();
        // Row 1 is 乙, since 甲's last read of 200 is newer than 乙's 100.
        touch(1, false);
        Intent read = started(ReadActivity.class, 2);
        BookInfo info = (BookInfo) read.getSerializableExtra("txt_info");
        assertEquals(second.getPath(), info.getPath());
        // Opening 乙 already moved it to the top, before any result returns.
        assertEquals(asList("乙 | ~ | 阅读至 50.0%", "甲 | ~ | 阅读至 10.0%"), rows());
        info.setProgress(75);
        // The result sets 乙 to 75 and leaves it first, so the next tap on row 1 opens 甲.
        receive(read, new Intent().putExtra("txt_info", info));
        touch(1, false);
        read = started(ReadActivity.class, 2);
        info = (BookInfo) read.getSerializableExtra("txt_info");
        info.setProgress(100);
        receive(read, new Intent().putExtra("txt_info", info));
        // 甲 now sits last because a book at 100% is sorted after unfinished ones.
        assertEquals(asList("乙 | ~ | 阅读至 75.0%", "甲 | ~ | 阅读至 100.0%"), rows());
    }

    @Test
    public void aBookOpenedFromAnotherAppIsListedOnReturnByTheUiThread() throws Exception
    {
        shelve("甲.txt", 10, 200);
        MainActivity activity = open();
        final List<Thread> changedOn = new ArrayList<>();
        // Swaps the activity's private bookItems for a list that records the thread of each clear,
        // showing where the reload runs.
        ReflectionHelpers.setField(activity, "bookItems", new ArrayList<BookInfo>()
        {
            @Override
            public void clear()
            {
                changedOn.add(Thread.currentThread());
                super.clear();
            }
        });
        // Pausing first makes the new book and flag arrive through onResume, as on returning from
        // another app.
        shelf.pause();
        // What the reader stores for a book that another app hands it.
        shelve("乙.txt", 0, 300);
        prefs.edit().putBoolean("open_book_outside", true).commit();
        Set<Thread> before = threads();
        shelf.resume();
        settle(before);
        assertEquals(asList("乙 | ~ | 阅读至 0.0%", "甲 | ~ | 阅读至 10.0%"), rows());
        // Exactly one reload happened, and it ran on the main thread.
        assertEquals(asList(Looper.getMainLooper().getThread()), changedOn);
    }

    @Test
    public void longPressRemovesTheBookFromTheShelfOnly() throws Exception
    {
        shelve("甲.txt", 10, 200);
        shelve("乙.txt", 10, 100);
        open();
        // Row 0 is 甲, whose last read of 200 is the newest.
        touch(0, true);
        click(dialog(), R.id.d_);
        assertEquals(asList("乙 | ~ | 阅读至 10.0%"), rows());
        assertEquals(asList("乙.txt"), shelved());
        // Removing from the shelf keeps the book in the found table, only resetting if_opened to
        // 0.
        assertEquals(asList("乙.txt|1", "甲.txt|0"), table(BookTable.CONTENT_URI, "book_path", "if_opened"));
    }

    @Test
    public void deletingFromStorageAndClearingTheShelfWithTheRememberedChoice() throws Exception
    {
        File file = shelve("甲.txt", 10, 300);
        shelve("乙.txt", 10, 200);
        shelve("丙.txt", 10, 100);
        open();
        touch(0, true);
        Dialog menu = dialog();
        // Option d7 deletes the file itself. The book leaves both tables, toast b2 appears, and
        // the choice is saved as book_item_long_click_option.
        click(menu, R.id.d7);
        click(menu, R.id.d_);
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.b2), toast());
        assertEquals(asList("丙.txt", "乙.txt"), shelved());
        assertEquals(asList("丙.txt", "乙.txt"), found());
        assertEquals(R.id.d7, prefs.getInt("book_item_long_click_option", 0));
        // The shelf is now 乙 (200) then 丙 (100), so row 1 is 丙. The dialog preselects the
        // remembered d7.
        touch(1, true);
        menu = dialog();
        assertEquals(R.id.d7, checked(menu, R.id.d5));
        // Option d8 clears the whole shelf: no rows remain, and both books stay found with
        // if_opened 0.
        click(menu, R.id.d8);
        click(menu, R.id.d_);
        assertTrue(rows().isEmpty());
        assertEquals(app.getString(R.string.b3), toast());
        assertTrue(shelved().isEmpty());
        assertEquals(asList("丙.txt|0", "乙.txt|0"), table(BookTable.CONTENT_URI, "book_path", "if_opened"));
    }

    @Test
    public void addButtonStartsTheSearchOrTheFileSelectionAsLastChosen() throws Exception
    {
        File file = book("天地.txt");
        open();
        Dialog dialog = add();
        // With no import_mode stored, the add dialog preselects f5, and confirming starts the
        // search with request 1.
        assertEquals(R.id.f5, checked(dialog, R.id.f4));
        click(dialog, R.id.d_);
        Intent search = started(SearchTxtActivity.class, 1);
        // Opens the book the way the search screen would, before returning; the notify extra makes
        // the shelf reload.
        BookStore.getOrCreate(file.getPath(), resolver);
        receive(search, new Intent().putExtra("searchtxt_notify_update", true));
        assertEquals(asList("天地 | ~ | 阅读至 0.0%"), rows());
        dialog = add();
        // Choosing f6 starts file selection with request 4, stores import_mode 1, and the next add
        // dialog preselects f6.
        click(dialog, R.id.f6);
        click(dialog, R.id.d_);
        started(FileSelectActivity.class, 4);
        assertEquals(1, prefs.getInt("import_mode", 0));
        assertEquals(R.id.f6, checked(add(), R.id.f4));
    }

    @Test
    public void whileTheFirstScanRunsTheImportIsRefused() throws Exception
    {
        final CountDownLatch release = new CountDownLatch(1);
        PrintStream stream = ShadowLog.stream;
        // holds the scan where it logs "start finding txt files", before it walks the storage
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream())
        {
            @Override
            public void println(String line)
            {
                if (line.contains("start finding txt files"))
                    try { release.await(); } catch (InterruptedException ignored) { }
            }
        };
        Set<Thread> before = threads();
        try
        {
            // start is used rather than open, because open would join the blocked scan thread and
            // never return.
            start();
            click(add(), R.id.d_);
            assertEquals(app.getString(R.string.w), toast());
            // The refused import shows toast w and starts no screen.
            assertNull(shadowOf(shelf.get()).getNextStartedActivityForResult());
        }
        finally
        {
            // Released in finally, so a failed assertion cannot leave the scan thread blocked; the
            // original log stream is restored too.
            release.countDown();
            ShadowLog.stream = stream;
        }
        settle(before);
        // Once the scan has ended, the same click starts the search.
        click(add(), R.id.d_);
        started(SearchTxtActivity.class, 1);
    }

    /**
     * A red 40x20 PNG.
     */
    private File picture() throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // A solid red fill makes the centre pixel red however the cover scales it.
        bitmap.eraseColor(Color.RED);
        File file = new File(root, "cover.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private int coverColor()
    {
        ImageView cover = (ImageView) shelf.get().findViewById(R.id.cn);
        Bitmap bitmap = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        // The centre pixel is sampled, so the check holds at any scaled size.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void aPickedPictureIsTheCoverAcrossLaunchesUntilTheDefaultIsRestored() throws Exception
    {
        File png = picture();
        open().findViewById(R.id.cn).performClick();
        // The positive button leads to picking an image: ACTION_PICK on external images, request
        // 3.
        click(dialog(), android.R.id.button1);
        IntentForResult pick = shadowOf(shelf.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(3, pick.requestCode);
        receive(pick.intent, new Intent().setData(Uri.fromFile(png)));
        assertEquals(Color.RED, coverColor());
        assertEquals(app.getString(R.string.ca), toast());
        // A picture that does not decode leaves the default background and no recycled bitmap.
        receive(pick.intent, new Intent().setData(Uri.fromFile(new File(root, "none.png"))));
        assertNull(((BitmapDrawable) ((ImageView) shelf.get().findViewById(R.id.cn)).getDrawable()).getBitmap());
        receive(pick.intent, new Intent().setData(Uri.fromFile(png)));
        // Relaunching shows that the saved main_top_picture_path restores the red cover.
        MainActivity activity = open();
        assertEquals(png.getPath(), prefs.getString("main_top_picture_path", null));
        assertEquals(Color.RED, coverColor());
        activity.findViewById(R.id.cn).performClick();
        // The neutral button restores the default cover.
        click(dialog(), android.R.id.button3);
        assertNotEquals(Color.RED, coverColor());
        close();
        // The key is gone only once the activity is destroyed.
        assertFalse(prefs.contains("main_top_picture_path"));
    }

    @Test
    public void theHintShowsUntilAcknowledgedAndTheTopTextIsRemembered() throws Exception
    {
        MainActivity activity = open();
        // The first launch shows the hint with message bl.
        Dialog hint = dialog();
        assertEquals(app.getString(R.string.bl), message(hint));
        click(hint, android.R.id.button1);
        ((EditText) activity.findViewById(R.id.co)).setText("我的书架");
        // Counting shown dialogs lets the relaunch prove that no new hint appears once it has been
        // acknowledged.
        int shown = ShadowDialog.getShownDialogs().size();
        // open closes the old activity first, which stores the typed text under main_top_text for
        // the new one to show.
        assertEquals("我的书架", ((EditText) open().findViewById(R.id.co)).getText().toString());
        assertEquals("我的书架", prefs.getString("main_top_text", null));
        assertTrue(prefs.getBoolean("main_top_know_edit", false));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void drawerShowsAboutRatesSendsFeedbackAndOpensSettings() throws Exception
    {
        MainActivity activity = open();
        drawer(R.id.fc);
        assertEquals(app.getString(R.string.z), message(dialog()));
        drawer(R.id.fd);
        // getNextStartedActivity removes the intent from the queue, so each drawer action is
        // checked in turn.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.example.txtreader", rate.getDataString());
        drawer(R.id.fe);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.bp), mail.getDataString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Feedback both opens a mailto intent and copies the same address to the clipboard.
        assertEquals(app.getString(R.string.bp), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        drawer(R.id.ff);
        assertEquals(BookSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // From here, starting an intent that no activity resolves fails. The market link then
        // falls back to toast br.
        shadowOf(app).checkActivities(true);
        drawer(R.id.fd);
        assertEquals(app.getString(R.string.br), toast());
    }

    @Test
    public void nightAndDaySwitchTheThemeBackAndForth() throws Exception
    {
        open();
        SharedPreferences settings = app.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        drawer(R.id.fg);
        // time_mode alternates between 2 and 1, and the menu title alternates between au and bq.
        assertEquals(2, settings.getInt("time_mode", 0));
        assertEquals(app.getString(R.string.au), menu().findItem(R.id.fg).getTitle().toString());
        drawer(R.id.fg);
        assertEquals(1, settings.getInt("time_mode", 0));
        assertEquals(app.getString(R.string.bq), menu().findItem(R.id.fg).getTitle().toString());
    }

    @Test
    public void withoutPermissionTheShelfAsksAndScansOnceGranted() throws Exception
    {
        // Denied before launch, so the launch requests with code 100 and no scan fills the found
        // table.
        shadowOf(app).denyPermissions(STORAGE);
        book("天地.txt");
        MainActivity activity = open();
        PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, ask.requestCode);
        assertEquals(asList(STORAGE), asList(ask.requestedPermissions));
        assertTrue(found().isEmpty());
        add();
        // The add button without permission asks again, with code 101.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        TestBooks.grantStorage();
        Set<Thread> before = threads();
        // Granting under 101 runs the scan and then shows the import dialog, whose f4 group is
        // checked below.
        activity.onRequestPermissionsResult(101, STORAGE, new int[]{0, 0});
        settle(before);
        assertEquals(asList("天地.txt"), found());
        assertNotNull(dialog().findViewById(R.id.f4));
        book("新书.txt");
        // Granting under 100 rescans, and the book written meanwhile is found.
        activity.onRequestPermissionsResult(100, STORAGE, new int[]{0, 0});
        settle(before);
        assertEquals(asList("天地.txt", "新书.txt"), found());
    }
}
