/*
 * Robolectric tests for BookSettingActivity's switches and for how ReadActivity takes them up, on
 * a 360x640 dp xhdpi screen (720x1280 px at twice the density). setUp writes a six-chapter book
 * under storage/小说, and each test sets the "reader_settings" keys it needs. A setting reaches an
 * open reader through onActivityResult with request 2 and RESULT_OK, or reaches a reader opened
 * afterwards from the shelf or by an ACTION_VIEW intent. Taps are given as fractions of the
 * screen, so zone checks do not depend on pixel sizes.
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.example.txtreader.model.BookPageFactory;
import com.example.txtreader.util.BookStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest
{
    private SharedPreferences prefs;
    private File book;

    @Before
    public void setUp() throws Exception
    {
        TestBooks.grantStorage();
        // Six chapters of the same shape as ReaderTest's books, under a subfolder of storage.
        book = TestBooks.write(new File(TestBooks.storage(), "小说"), "红楼梦.txt", TestBooks.chapters(6, 12), "UTF-8");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("reader_settings", 0);
        // Set before any test builds MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("main_top_pref", 0).edit()
                .putBoolean("main_top_know_edit", true).commit();
    }

    private static BookSettingActivity settings()
    {
        return Robolectric.buildActivity(BookSettingActivity.class).setup().get();
    }

    private static boolean checked(Activity activity, int id)
    {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Back must finish the settings screen with RESULT_OK, the result the tests then hand to the
     * reader with request 2.
     */
    private static void leave(Activity screen)
    {
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    private ReadActivity read(boolean fromShelf) throws InterruptedException
    {
        // True opens with the shelf record as ReaderTest does; false opens the file as another app
        // would, with no record passed.
        Intent intent = fromShelf
                ? new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
                        .putExtra("txt_info", BookStore.getOrCreate(book.getPath(),
                                RuntimeEnvironment.getApplication().getContentResolver()))
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(book));
        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        TestBooks.waitForPage(reader);
        return reader;
    }

    /** A tap at (fx, fy) of the screen's width and height on the page. */
    private static void tap(ReadActivity reader, float fx, float fy)
    {
        // Fractions are scaled by the display size: (0.9, 0.5) on 720x1280 px becomes (648, 640).
        DisplayMetrics screen = reader.getResources().getDisplayMetrics();
        View page = reader.findViewById(R.id.ct);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fx * screen.widthPixels,
                    fy * screen.heightPixels, 0));
        // 500 ms of looper time lets delayed posts from the tap run, as in ReaderTest's drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static boolean volumeDown(ReadActivity reader)
    {
        // onKeyDown's return value is whether the reader took the key; tests expect false while
        // volume keys are off or the guide is up.
        return reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    private static BookPageFactory page(ReadActivity reader) throws InterruptedException
    {
        // Waits for the page through TestBooks rather than reading the field directly.
        return TestBooks.waitForPage(reader);
    }

    @Test
    public void chooseHalvesAndVolumeKeysThenRead() throws Exception
    {
        prefs.edit().putBoolean("page_anim_switch", false).putBoolean("shake_open_menu", true)
                .putInt("page_way", 2).putBoolean("if_first_time_read", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The book scan runs off the main thread; its task has to finish before the navigation
        // menu is used.
        TestBooks.waitWhileRunning("scanAllBooks");
        main.findViewById(R.id.cq).performClick();
        ((NavigationView) main.findViewById(R.id.cs)).getMenu().performIdentifierAction(R.id.ff, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BookSettingActivity.class.getName(), started.getComponent().getClassName());

        BookSettingActivity settings = Robolectric.buildActivity(BookSettingActivity.class, started).setup().get();
        // Each switch shows the stored setting: page_anim_switch false is unchecked, shake on is
        // checked, page_way 2 selects forward, and read_mode unset selects page mode.
        assertTrue(checked(settings, R.id.setting_full_page));
        assertFalse(checked(settings, R.id.setting_page_anim));
        assertTrue(checked(settings, R.id.setting_shake_menu));
        assertFalse(checked(settings, R.id.setting_voice_key));
        assertTrue(checked(settings, R.id.setting_page_way_forward));
        assertTrue(checked(settings, R.id.setting_read_mode_page));
        // Choosing left/right halves stores page_way 1, and the voice key switch stores
        // voicekey_read true.
        settings.findViewById(R.id.setting_page_way_leftright).performClick();
        settings.findViewById(R.id.setting_voice_key).performClick();
        assertEquals(1, prefs.getInt("page_way", 0));
        assertTrue(prefs.getBoolean("voicekey_read", false));
        leave(settings);

        ReadActivity reader = read(true);
        BookPageFactory page = page(reader);
        long first = page.getReadPosition();
        // With left/right halves the right side turns forward and the left side back, and volume
        // down turns forward again to the second page.
        tap(reader, 0.9f, 0.5f);
        long second = page.getReadPosition();
        assertTrue(second > first);
        tap(reader, 0.1f, 0.5f);
        assertEquals(first, page.getReadPosition());
        assertTrue(volumeDown(reader));
        assertEquals(second, page.getReadPosition());
    }

    @Test
    public void readerReloadsOnResultAndOpensInScrollModeNextTime() throws Exception
    {
        prefs.edit().putBoolean("if_first_time_read", false).commit();
        ReadActivity reader = read(true);
        BookPageFactory page = page(reader);
        // Before the settings change volume keys are off, so the key is not taken and the page
        // stays at 0.
        assertFalse(volumeDown(reader));
        assertEquals(0, page.getReadPosition());

        BookSettingActivity settings = settings();
        settings.findViewById(R.id.setting_read_mode_scroll).performClick();
        settings.findViewById(R.id.setting_page_way_leftright).performClick();
        settings.findViewById(R.id.setting_voice_key).performClick();
        leave(settings);
        reader.onActivityResult(2, Activity.RESULT_OK, null);

        // Top right is backward with the old top/bottom halves and forward with left/right halves.
        tap(reader, 0.9f, 0.25f);
        long turned = page.getReadPosition();
        assertTrue(turned > 0);
        assertTrue(volumeDown(reader));
        assertTrue(page.getReadPosition() > turned);
        // The reload keeps page mode (0) for this reader; the scroll setting only shows in a
        // reader opened afterwards, which reports pageMode 1.
        assertEquals(0, page.pageMode);

        assertEquals(1, page(read(false)).pageMode);
    }

    @Test
    public void fullScreenOffShowsStatusBar() throws Exception
    {
        int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Full screen is on by default, so the window carries FLAG_FULLSCREEN.
        assertEquals(fullScreen, read(true).getWindow().getAttributes().flags & fullScreen);
        BookSettingActivity settings = settings();
        // Turning the switch off stores full_page_switch false, and a reader opened afterwards has
        // no FLAG_FULLSCREEN.
        settings.findViewById(R.id.setting_full_page).performClick();
        assertFalse(prefs.getBoolean("full_page_switch", true));
        leave(settings);
        assertEquals(0, read(true).getWindow().getAttributes().flags & fullScreen);
    }

    @Test
    public void firstReadGuideSwallowsTapsAndVolumeKeys() throws Exception
    {
        // Left/right halves and volume keys are on, so only the guide left on by default keeps the
        // tap and the key from turning the page.
        prefs.edit().putInt("page_way", 1).putBoolean("voicekey_read", true).commit();
        ReadActivity reader = read(true);
        tap(reader, 0.9f, 0.5f);
        assertFalse(volumeDown(reader));
        assertEquals(0, page(reader).getReadPosition());
        // The guide's dialog shows the b9 string as its message.
        TextView guide = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(reader.getString(R.string.b9), guide.getText().toString());
    }
}
