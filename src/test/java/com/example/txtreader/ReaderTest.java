/*
 * Robolectric tests that open ReadActivity the way the shelf does (a BookInfo extra) or the way
 * another app does (an ACTION_VIEW file URI), then drive it with synthetic touches on the page
 * view, key events, clicks in its menu popup and onActivityResult reloads. Helpers read private
 * fields by reflection ("reader", "menuPopup", "tts", "brightness"). Results are checked on the
 * BookPageFactory's positions and lines, on the "reader_settings" preferences and on the book's
 * row read back from the content provider. Every gesture helper ends by running the main looper,
 * so posted work has finished before a test asserts.
 */
package com.example.txtreader;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.BookPageFactory;
import com.example.txtreader.model.TxtReaderContentProvider.BookUris;
import com.example.txtreader.ui.ReaderMenu;
import com.example.txtreader.util.BookStore;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader, opened as the shelf and other apps open it, driven by touches, keys and its menu.
 * The screen is Robolectric's default 320x470 px: the centre zone is x 107-213, y 129-341.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest
{
    private Application app;
    private ContentResolver resolver;
    /**
     * The reader's settings file; tests write keys here before opening the reader or before asking
     * it to reload.
     */
    private SharedPreferences prefs;
    /**
     * Directory the test books, fonts and photo are written into, taken from TestBooks.
     */
    private File storage;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        storage = TestBooks.storage();
        prefs = app.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        // With this flag true the first-read guide is shown, and the guide test shows it swallows
        // the first tap, so every other test starts with it off.
        prefs.edit().putBoolean("if_first_time_read", false).commit();
        // Lets the text-to-speech shadow report Chinese as available to the reader.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
    }

    private File book(int chapters) throws Exception
    {
        // A UTF-8 book of the given number of chapters; with 4 chapters the index test finds them
        // 3130 bytes apart.
        return TestBooks.write(storage, "书.txt", TestBooks.chapters(chapters, 10), "UTF-8");
    }

    /**
     * Opens the book as the shelf does: its shelf record as the extra "txt_info".
     */
    private ActivityController<ReadActivity> open(File file) throws Exception
    {
        // The book's shelf record for this path, taken from BookStore, is handed over whole as the
        // serializable extra.
        BookInfo book = BookStore.getOrCreate(file.getPath(), resolver);
        Intent intent = new Intent(app, ReadActivity.class).putExtra("txt_info", book);
        // setup() runs create, start and resume; the page wait follows so that tests only start
        // once the first page's lines exist.
        ActivityController<ReadActivity> controller = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        TestBooks.waitForPage(controller.get());
        return controller;
    }

    private static BookPageFactory page(ReadActivity reader)
    {
        // The page model is a private field of the activity; tests keep this one object and read
        // its state after each gesture.
        return ReflectionHelpers.getField(reader, "reader");
    }

    private static ReaderMenu menu(ReadActivity reader)
    {
        return ReflectionHelpers.getField(reader, "menuPopup");
    }

    private static void click(ReadActivity reader, int id)
    {
        // The view is looked up in the popup's content view, and the looper is idled afterwards so
        // the click's posted work runs before the caller asserts.
        menu(reader).getContentView().findViewById(id).performClick();
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(ReadActivity reader, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both "now" and meta state is 0; the event goes straight to
        // the page view R.id.ct rather than through the activity.
        reader.findViewById(R.id.ct).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(ReadActivity reader, float x, float y)
    {
        // Down and up come with no wait in between, so the press is far shorter than the 600 ms
        // hold in longPress.
        touch(reader, MotionEvent.ACTION_DOWN, x, y);
        touch(reader, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private static void drag(ReadActivity reader, float fromX, float fromY, float toX, float toY)
    {
        touch(reader, MotionEvent.ACTION_DOWN, fromX, fromY);
        // Two move events, the midpoint and then the target, so the reader sees a moving finger
        // rather than a jump.
        touch(reader, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(reader, MotionEvent.ACTION_MOVE, toX, toY);
        touch(reader, MotionEvent.ACTION_UP, toX, toY);
        // 500 ms of looper time lets delayed posts started by the release run, such as a page-turn
        // animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void longPress(ReadActivity reader, float x, float y)
    {
        touch(reader, MotionEvent.ACTION_DOWN, x, y);
        // The reader times the press by the wall clock.
        try
        {
            // A real sleep: the test thread is blocked, so each long press costs at least 600 ms
            // of test time.
            Thread.sleep(600);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
        touch(reader, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private String shelfColumn(String column)
    {
        // Reads the column from the first row, which these tests take to be the book they opened.
        Cursor cursor = resolver.query(BookUris.CONTENT_URI, new String[]{column}, null, null, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    private static String text(BookPageFactory page)
    {
        // Null entries in page.lines become "\n" and no-break spaces are stripped, so ["第1章 开始",
        // null, …] reads as "第1章 开始\n…".
        StringBuilder text = new StringBuilder();
        for (String line : page.lines)
            text.append(line == null ? "\n" : line.replace("\u00A0", ""));
        return text.toString();
    }

    private static void clickDialogButton(int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the button's posted work so the dialog's effect can be asserted at once.
        idle();
    }

    @Test
    public void opensABookFromTheShelfAndStoresItsChapterIndex() throws Exception
    {
        ReadActivity reader = open(book(4)).get();
        BookPageFactory page = page(reader);

        assertTrue(text(page).startsWith("第1章 开始\n"));
        assertEquals(0, page.getReadPosition());
        // The chapter index is built off the main thread; the row is only read once that task has
        // finished.
        TestBooks.waitWhileRunning("buildChapterIndex");
        // Entries are joined by "~~~~~~", and each is the title, "%%%%%%" and the chapter's byte
        // offset: 0, 3130, 6260, 9390 for four 3130-byte chapters.
        assertEquals("第1章 开始%%%%%%0~~~~~~第2章 开始%%%%%%3130~~~~~~第3章 开始%%%%%%6260~~~~~~第4章 开始%%%%%%9390",
                shelfColumn("book_chapters"));
        // book_place1 holds the charset the book was read with.
        assertEquals("UTF-8", shelfColumn("book_place1"));
    }

    @Test
    public void opensAGbkFileHandedOverByAnotherApp() throws Exception
    {
        File file = TestBooks.write(storage, "gbk.txt", TestBooks.chapters(2, 10), "GBK");
        // No shelf record is passed, only the file URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        BookPageFactory page = TestBooks.waitForPage(reader);

        assertTrue(text(page).startsWith("第1章 开始"));
        // Two ideographic spaces followed by body text show that the GBK bytes were decoded
        // correctly.
        assertTrue(text(page).contains("\u3000\u3000天地玄黄宇宙"));
        // Only the first letter is checked, so any detected charset name starting with G passes.
        assertTrue(shelfColumn("book_place1").startsWith("G"));
        // A book handed over by another app sets this flag in the main screen's preferences.
        assertTrue(app.getSharedPreferences("main_top_pref", 0).getBoolean("open_book_outside", false));
        reader.onBackPressed();
        // Back from a book opened this way finishes the reader.
        assertTrue(reader.isFinishing());
    }

    @Test
    public void tapsTurnPagesByZoneAndNotPastTheEnd() throws Exception
    {
        ReadActivity reader = open(book(2)).get();
        BookPageFactory page = page(reader);
        long first = page.filePos;

        // The lower-left tap turns forward; after opening, filePos already marks where the next
        // page starts.
        tap(reader, 20, 420);
        assertEquals(first, page.getReadPosition());
        // The replacement character would appear if the page break had split a multi-byte UTF-8
        // character.
        assertFalse(text(page).contains("\uFFFD"));
        // The upper-left tap turns back to the start.
        tap(reader, 20, 60);
        assertEquals(0, page.getReadPosition());

        // At the end of the book, a forward tap leaves the position unchanged.
        page.seekToPercent(100);
        long end = page.getReadPosition();
        tap(reader, 20, 420);
        assertEquals(end, page.getReadPosition());
    }

    @Test
    public void everyTapTurnsForwardWithPageWay2() throws Exception
    {
        // With page_way 2 every zone turns forward, so even the upper-left tap lands on the second
        // page.
        prefs.edit().putInt("page_way", 2).commit();
        ReadActivity reader = open(book(2)).get();
        BookPageFactory page = page(reader);
        long first = page.filePos;

        tap(reader, 20, 60);
        assertEquals(first, page.getReadPosition());
    }

    @Test
    public void dragsTurnPagesWithTheAnimationAndWithout() throws Exception
    {
        ReadActivity reader = open(book(2)).get();
        BookPageFactory page = page(reader);
        long first = page.filePos;

        // A 100 px right-to-left drag turns forward.
        drag(reader, 250, 400, 150, 400);
        assertEquals(first, page.getReadPosition());
        // pageSnapshotLayout is null again once the drag's animation has finished.
        assertEquals(null, ReflectionHelpers.getField(reader, "pageSnapshotLayout"));
        drag(reader, 150, 400, 250, 400);
        assertEquals(0, page.getReadPosition());

        // The animation is switched off; onActivityResult with request 2 and RESULT_OK makes the
        // open reader pick up the changed settings.
        prefs.edit().putBoolean("page_anim_switch", false).commit();
        reader.onActivityResult(2, Activity.RESULT_OK, null);
        drag(reader, 250, 400, 150, 400);
        assertEquals(first, page.getReadPosition());
        assertEquals(null, ReflectionHelpers.getField(reader, "pageSnapshotLayout"));

        // A forward drag at the end of the book does not move the position.
        page.seekToPercent(100);
        long end = page.getReadPosition();
        drag(reader, 250, 400, 150, 400);
        assertEquals(end, page.getReadPosition());
    }

    @Test
    public void volumeKeysTurnPagesOnlyWhenSwitchedOn() throws Exception
    {
        ReadActivity reader = open(book(2)).get();
        BookPageFactory page = page(reader);
        // Volume keys are off by default, so this key leaves the first page in place.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, page.getReadPosition());

        // Switching voicekey_read on only takes effect after the reload that follows.
        prefs.edit().putBoolean("voicekey_read", true).commit();
        reader.onActivityResult(2, Activity.RESULT_OK, null);
        long next = page.filePos;
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(next, page.getReadPosition());
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Volume up goes back, so the position ends before the second page's start.
        assertTrue(page.getReadPosition() < next);
    }

    @Test
    public void scrollModeMovesTheTextWithTheDragAndKeepsItsPlace() throws Exception
    {
        prefs.edit().putInt("read_mode", 1).commit();
        File file = TestBooks.write(storage, "书.txt", TestBooks.chapters(2, 10), "GBK");
        ActivityController<ReadActivity> controller = open(file);
        ReadActivity reader = controller.get();
        BookPageFactory page = page(reader);
        // read_mode 1 opens in scroll mode, which pageMode reports as 1.
        assertEquals(1, page.pageMode);
        assertTrue(text(page).startsWith("第1章 开始"));

        // 210 px is 9 rows of 22 px and 12 px over half a row.
        drag(reader, 60, 400, 60, 190);
        assertTrue(page.getReadPosition() > 0);
        // The released drag is kept: the next redraw (the clock's) starts at the same lines.
        java.util.List<String> shown = new java.util.ArrayList<>(page.lines.subList(0, 5));
        page.refreshView();
        assertEquals(shown, page.lines.subList(0, 5));

        // Past the first page, the stored place opens the book at the same first row, from the
        // start of the book and from a later place.
        for (int time = 0; time < 2; time++)
        {
            // Two 220 px drags move well past the first page before the top row is recorded.
            drag(reader, 60, 400, 60, 180);
            drag(reader, 60, 400, 60, 180);
            String top = page.lines.get(0);
            // Pausing is enough for the reopened reader to find the stored place; the second pass
            // starts from where the first left off.
            controller.pause();
            controller = open(file);
            reader = controller.get();
            page = page(reader);
            assertEquals(top, page.lines.get(0));
        }
    }

    @Test
    public void theMenuChangesTheSettingsAndTheyAreKept() throws Exception
    {
        File file = book(2);
        ActivityController<ReadActivity> controller = open(file);
        ReadActivity reader = controller.get();
        BookPageFactory page = page(reader);
        // A tap in the centre zone opens the menu popup.
        tap(reader, 160, 235);
        assertTrue(menu(reader).isShowing());
        // The menu key toggles the popup: closed here, open again on the next press.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(menu(reader).isShowing());
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(menu(reader).isShowing());

        int size = page.getTextSize();
        // Each pair of clicks picks a menu entry and then a step button, and the assert after it
        // checks the setting's new value.
        click(reader, R.id.dy);
        click(reader, R.id.dv);
        assertEquals(size + 1, page.getTextSize());
        click(reader, R.id.e0);
        click(reader, R.id.dt);
        assertEquals(9, page.getLineSpacing());
        click(reader, R.id.e1);
        click(reader, R.id.dv);
        assertEquals(21, page.getPaddingX());
        click(reader, R.id.e2);
        click(reader, R.id.dv);
        assertEquals(2, page.getLetterSpacing());
        click(reader, R.id.e3);
        click(reader, R.id.dv);
        assertEquals(2, page.blankLines);
        // Moving the menu's seek bar sets blankLines directly, with no step button.
        menu(reader).seekBar.setProgress(0);
        assertEquals(0, page.blankLines);
        click(reader, R.id.dx);
        click(reader, R.id.dv);
        assertTrue(page.getProgress() > 0);

        // A full teardown before reopening shows that the values above were stored, not only held
        // in the old page model.
        controller.pause().stop().destroy();
        ReadActivity again = open(file).get();
        assertEquals(size + 1, page(again).getTextSize());
        assertEquals(9, page(again).getLineSpacing());
        assertEquals(21, page(again).getPaddingX());
        assertEquals(2, page(again).getLetterSpacing());
        assertEquals(0, page(again).blankLines);
    }

    @Test
    public void coloursFontsPickerAndPhotoApplyAndAreKept() throws Exception
    {
        ReadActivity reader = open(book(2)).get();
        BookPageFactory page = page(reader);
        // Held once and used after each tab click, since the menu fills this same group with the
        // current tab's swatches or fonts.
        ViewGroup list = menu(reader).selectedTab;

        click(reader, R.id.e4);
        list.getChildAt(2).performClick();
        // The expected colour is read from the swatch's own ColorDrawable.
        int background = ((ColorDrawable) list.getChildAt(2).getBackground()).getColor();
        assertEquals(background, page.getBackgroundColor());
        assertEquals(background, prefs.getInt("reader_settings_bgcolor", 0));

        click(reader, R.id.e5);
        list.getChildAt(1).performClick();
        assertEquals(Color.BLACK, page.getTextColor());
        assertEquals(Color.BLACK, prefs.getInt("reader_settings_textcolor", 0));

        // A font is copied into storage/fonts before the font tab is opened, so the list it builds
        // includes it.
        File fonts = new File(storage, "fonts");
        fonts.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/NotoSerif-Regular.ttf"))
        {
            Files.copy(in, new File(fonts, "NotoSerif.ttf").toPath());
        }
        click(reader, R.id.e6);
        // Two entries are expected; the second is the copied file, as the stored typeface path
        // below confirms.
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        // The chosen typeface path is only asserted after onPause.
        reader.onPause();
        assertEquals(new File(fonts, "NotoSerif.ttf").getPath(), prefs.getString("reader_settings_typeface", null));

        click(reader, R.id.l);
        // The colour picker dialog is the latest one shown; its ColorPicker is R.id.e8.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ColorPicker) picker.findViewById(R.id.e8)).setColor(Color.RED);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(((ColorPicker) picker.findViewById(R.id.e8)).getColor(), page.getTextColor());

        // A 4x4 PNG written to storage serves as the background photo.
        File photo = new File(storage, "photo.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo))
        {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Request code 3 with the photo's URI makes the page background transparent and stores the
        // photo's path.
        reader.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(page.transparentBg);
        assertEquals(photo.getPath(), prefs.getString("read_background_photo", null));
    }

    @Test
    public void nightAndDaySwitchTheColours() throws Exception
    {
        ReadActivity reader = open(book(2)).get();
        BookPageFactory page = page(reader);
        int dayText = page.getTextColor();

        // After this click the night colours come from the resources at and au, and time_mode is
        // stored as 2.
        click(reader, R.id.ds);
        assertEquals(app.getResources().getColor(R.color.at), page.getTextColor());
        assertEquals(app.getResources().getColor(R.color.au), page.getBackgroundColor());
        // The following click switches back, restoring the day text colour and storing time_mode
        // as 1.
        assertEquals(2, prefs.getInt("time_mode", 0));
        assertEquals(app.getString(R.string.cm), menu(reader).nightModeLabel.getText().toString());

        click(reader, R.id.ds);
        assertEquals(dayText, page.getTextColor());
        assertEquals(1, prefs.getInt("time_mode", 0));
    }

    @Test
    public void brightnessFollowsTheSystemOrTheCentreSwipe() throws Exception
    {
        ReadActivity reader = open(book(2)).get();
        // After this click the window brightness is a value of 0 or more rather than
        // BRIGHTNESS_OVERRIDE_NONE (-1).
        click(reader, R.id.dp);
        float own = reader.getWindow().getAttributes().screenBrightness;
        // A value of 0 or more means the window now overrides the system brightness.
        assertTrue(own >= 0);

        int before = (Integer) ReflectionHelpers.getField(reader, "brightness");
        // Three steps up raise the window brightness above the old brightness field divided by
        // 255.
        click(reader, R.id.dz);
        for (int i = 0; i < 3; i++)
            click(reader, R.id.dv);
        assertTrue(reader.getWindow().getAttributes().screenBrightness > before / 255f);
        before = (Integer) ReflectionHelpers.getField(reader, "brightness");
        // A 100 px downward drag through the centre zone raises brightness by 20; from 100 that is
        // 120, and the window gets 120 / 255 ≈ 0.471.
        drag(reader, 160, 200, 160, 300);
        assertEquals(before + 20, (int) (Integer) ReflectionHelpers.getField(reader, "brightness"));
        assertEquals((before + 20) / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001f);

        // Clicking dp again hands brightness back to the system.
        click(reader, R.id.dp);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                reader.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void aShakeOpensTheMenuWhenSwitchedOn() throws Exception
    {
        prefs.edit().putBoolean("shake_open_menu", true).commit();
        ReadActivity reader = open(book(2)).get();
        // A shadow accelerometer lets the test feed readings straight into onSensorChanged.
        android.hardware.Sensor sensor = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        reader.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{0, 0, 9.8f}).build());
        assertFalse(menu(reader).isShowing());
        // A real 60 ms gap separates the two readings; the jump of x from 0 to 30 between them
        // opens the menu, while the first reading alone does not.
        Thread.sleep(60);
        reader.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{30, 0, 9.8f}).build());
        assertTrue(menu(reader).isShowing());
    }

    @Test
    public void chapterPanelOpensByButtonOrSwipeAndJumps() throws Exception
    {
        // The first reader builds and stores the chapter index; it is torn down so the second
        // reader starts with the stored index.
        ActivityController<ReadActivity> first = open(book(4));
        TestBooks.waitWhileRunning("buildChapterIndex");
        first.pause().stop().destroy();
        ReadActivity reader = open(book(4)).get();
        BookPageFactory page = page(reader);

        // This click shows the panel R.id.cw.
        click(reader, R.id.dq);
        View panel = reader.findViewById(R.id.cw);
        assertEquals(View.VISIBLE, panel.getVisibility());
        RecyclerView list = (RecyclerView) reader.findViewById(R.id.d1);
        // 100 ms of looper time lets the RecyclerView lay out its rows before a row is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Row 2 is the third chapter, at 2 × 3130 = 6260 bytes.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.en).performClick();
        assertEquals(6260, page.getReadPosition());
        assertTrue(text(page).startsWith("第3章"));

        // A tap at the lower right while the panel is open hides it.
        tap(reader, 300, 420);
        assertEquals(View.GONE, panel.getVisibility());
        // A 40 px rightward drag from the centre opens the panel again.
        drag(reader, 150, 235, 190, 235);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void aBookWithoutChaptersOrBookmarksShowsAToast() throws Exception
    {
        // One line with no chapter heading, so the index comes out empty.
        File file = TestBooks.write(storage, "plain.txt", "只有一行文字，没有章节。\n", "UTF-8");
        ReadActivity reader = open(file).get();
        TestBooks.waitWhileRunning("buildChapterIndex");
        click(reader, R.id.dq);
        // With no chapters and no bookmarks, the click only shows the bu toast and the panel stays
        // hidden.
        assertEquals(app.getString(R.string.bu), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, reader.findViewById(R.id.cw).getVisibility());
    }

    @Test
    public void theRibbonAddsAndRemovesBookmarksAndALongPressDeletesOne() throws Exception
    {
        ReadActivity reader = open(book(2)).get();
        BookPageFactory page = page(reader);
        tap(reader, 20, 420);
        long position = page.getReadPosition();

        // The top-right ribbon toggles a bookmark at the current position: the first tap adds an
        // entry ending in "%%%%%%" plus the position.
        tap(reader, 290, 10);
        assertTrue(shelfColumn("book_marks").endsWith("%%%%%%" + position));
        tap(reader, 290, 10);
        // The second tap removes it, leaving the column empty.
        assertEquals("", shelfColumn("book_marks"));

        // The bookmark is added again and the panel is switched to the list its first row is read
        // from.
        tap(reader, 290, 10);
        click(reader, R.id.dq);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        reader.findViewById(R.id.d0).performClick();
        RecyclerView list = (RecyclerView) reader.findViewById(R.id.d1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView row = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.en);
        long size = new File(page.book.getPath()).length();
        // The expected percent is position / file size × 100 as a float, cut to two places by
        // rounding mode 1 (ROUND_DOWN); position 3130 of 6260 gives "50.0%".
        String percent = new java.math.BigDecimal(position * 1.0f / size * 100.0f).setScale(2, 1).doubleValue() + "%";
        assertTrue(row.getText().toString(), row.getText().toString().endsWith(percent));
        // A long click opens a dialog whose neutral button deletes the bookmark.
        row.performLongClick();
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", shelfColumn("book_marks"));
    }

    @Test
    public void copyModeCopiesReadsAloudAndShowsPinyin() throws Exception
    {
        ReadActivity reader = open(book(2)).get();
        BookPageFactory page = page(reader);

        // The long press enters copy mode with two characters selected.
        longPress(reader, 60, 110);
        assertTrue(page.copyMode);
        String selected = page.selectedText.toString().replace("\u00A0", "");
        assertEquals(2, selected.length());

        // The pinyin button writes the selection's pinyin into R.id.cv.
        tap(reader, page.pinyinRect.centerX(), page.pinyinRect.centerY());
        TextView progress = (TextView) reader.findViewById(R.id.cv);
        assertEquals(pinyin(selected), progress.getText().toString());

        // The read button speaks exactly the selection.
        tap(reader, page.readRect.centerX(), page.readRect.centerY());
        assertEquals(selected, shadowOf(ReflectionHelpers.<android.speech.tts.TextToSpeech>getField(reader, "tts")).getLastSpokenText());

        RectEnd end = new RectEnd(page);
        // The end handle is dragged right by two characters, taking one character as textSize +
        // textSize / 4 (50 px at size 40, so 100 px).
        drag(reader, end.x, end.y, end.x + 2 * (page.getTextSize() + page.getTextSize() / 4), end.y);
        String longer = page.selectedText.toString().replace("\u00A0", "");
        assertTrue(longer, longer.length() > selected.length());

        // Copying puts the longer selection on the clipboard and leaves copy mode.
        tap(reader, page.copyRect.centerX(), page.copyRect.centerY());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(longer, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(page.copyMode);

        // Back ends copy mode without finishing the activity.
        longPress(reader, 60, 110);
        reader.onBackPressed();
        assertFalse(page.copyMode);
        assertFalse(reader.isFinishing());
    }

    @Test
    public void copyHandlesDraggedOffTheTextStayOnItsRows() throws Exception
    {
        ReadActivity reader = open(book(2)).get();
        BookPageFactory page = page(reader);
        // The test takes a row to be the text size plus 10 px.
        float row = page.getTextSize() + 10;

        // Start handle above the title, end handle onto the separator under it.
        longPress(reader, 60, 110);
        drag(reader, page.startHandleRect.centerX(), page.startHandleRect.centerY(),
                page.startHandleRect.centerX(), page.startHandleRect.centerY() - 2.5f * row);
        RectEnd end = new RectEnd(page);
        drag(reader, end.x, end.y, end.x, end.y - 1.5f * row);
        assertTrue(page.copyMode);
        // Null entries in lines stand for blank rows and must not show up in the selection as the
        // word "null".
        assertFalse(page.selectedText.toString().contains("null"));
        reader.onBackPressed();

        // Both handles below the last row of a short page.
        reader = open(TestBooks.write(storage, "短.txt", TestBooks.chapters(1, 1), "UTF-8")).get();
        page = page(reader);
        // This short page has one chapter, so 10.5 rows below the end handle lies under its last
        // row.
        longPress(reader, 60, 110);
        end = new RectEnd(page);
        drag(reader, end.x, end.y, end.x, end.y + 10.5f * row);
        drag(reader, page.startHandleRect.centerX(), page.startHandleRect.centerY(),
                page.startHandleRect.centerX(), page.startHandleRect.centerY() + 10.5f * row);
        assertTrue(page.copyMode);
    }

    private static String pinyin(String text)
    {
        // Default format with syllables separated by spaces, which is what the reader is expected
        // to show.
        return pinyin.lib.core.PinyinConverter.toPinyin(text, new pinyin.lib.core.format.PinyinFormat(), " ");
    }

    /**
     * The centre of the selection's end handle.
     */
    private static class RectEnd
    {
        final float x;
        final float y;

        /**
         * The point the end handle is dragged from.
         */
        RectEnd(BookPageFactory page)
        {
            x = page.endHandleRect.centerX();
            // y is the handle's top plus one text size, not its centre.
            y = page.endHandleRect.top + page.getTextSize();
        }
    }

    @Test
    public void readingAloudSpeaksPageAfterPageUntilBack() throws Exception
    {
        ReadActivity reader = open(book(4)).get();
        BookPageFactory page = page(reader);
        // Both the spoken text and this string join the lines the same way, so they compare equal.
        String firstPage = String.join("", page.lines);

        // Each page's end starts the next one: run the main looper's posts one at a time.
        menu(reader).getContentView().findViewById(R.id.dr).performClick();
        android.speech.tts.TextToSpeech tts = ReflectionHelpers.getField(reader, "tts");
        // Each page's speech end posts the next page; tasks run one at a time until the position
        // moves, at most 20 of them.
        for (int i = 0; i < 20 && page.getReadPosition() == 0; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(tts).getSpokenTextList().contains(firstPage));
        assertTrue(page.getReadPosition() > 0);
        assertEquals(String.join("", page.lines), shadowOf(tts).getLastSpokenText());

        // Back stops reading aloud and shows the cd toast instead of finishing.
        reader.onBackPressed();
        assertFalse(page.readingAloud);
        assertFalse(reader.isFinishing());
        assertEquals(app.getString(R.string.cd), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFirstReadGuideShowsOnceAndItsDialogsPutItAway() throws Exception
    {
        prefs.edit().putBoolean("if_first_time_read", true).commit();
        ReadActivity reader = open(book(2)).get();
        BookPageFactory page = page(reader);
        // With the flag on, the page shows the navigation guide.
        assertTrue(page.showNavigation);

        // While the guide is up, a forward tap does not turn the page.
        tap(reader, 20, 420);
        assertEquals(0, page.getReadPosition());
        // Two dialogs must each be confirmed before the guide is gone and the flag is stored as
        // false.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(page.showNavigation);
        assertFalse(prefs.getBoolean("if_first_time_read", true));
    }

    @Test
    public void leavingStoresTheProgressAndHandsTheBookBack() throws Exception
    {
        // Three chapters leave room for two forward turns before leaving.
        File file = book(3);
        ActivityController<ReadActivity> controller = open(file);
        ReadActivity reader = controller.get();
        BookPageFactory page = page(reader);
        tap(reader, 20, 420);
        tap(reader, 20, 420);
        long position = page.getReadPosition();

        // The exit button finishes the reader with RESULT_OK.
        click(reader, R.id.exit);
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();
        // The result hands the shelf record back under the same "txt_info" key.
        BookInfo back = (BookInfo) shadowOf(reader).getResultIntent().getSerializableExtra("txt_info");
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals(position, back.getReadPosition());
        // The progress handed back is the page's progress rounded HALF_DOWN to two places.
        assertEquals(new java.math.BigDecimal(page.getProgress()).setScale(2, java.math.RoundingMode.HALF_DOWN).doubleValue(),
                back.getProgress(), 0);
        // book_buf_begin stores the read position as text.
        assertEquals(String.valueOf(position), shelfColumn("book_buf_begin"));

        // Reopening from the shelf resumes at the stored position.
        assertEquals(position, page(open(file).get()).getReadPosition());
    }
}
