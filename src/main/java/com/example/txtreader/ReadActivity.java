/*
 * Shows a plain-text book one page at a time and lets the reader turn pages, copy or speak text,
 * keep bookmarks and tune the display. A background task builds a screen-sized BookPageFactory
 * from saved settings and opens the book; touches, keys, seek-bar moves, menu clicks and shake
 * events then drive page turns, copy mode, bookmarks and settings. A swipe or tap turns a page by
 * copying the current page bitmap into an overlay, asking the reader to redraw forward or backward
 * underneath, and sliding the overlay away on lift. The menu's seek bar is shared by several
 * settings: the tag on menuPopup.seekModeView picks which one onProgressChanged and the minus and
 * plus buttons change. On pause the reading position goes to the book content provider and layout,
 * colour and brightness to the reader_settings preferences, while a weak-reference Handler runs
 * timer and speech callbacks on the main thread.
 */
package com.example.txtreader;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.AnimationEndListener;
import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.BookPageFactory;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.LoadingDialog;
import com.example.txtreader.ui.ReaderMenu;
import com.example.txtreader.ui.StatusBarHelper;
import com.example.txtreader.util.BookStore;
import com.example.txtreader.util.BrightnessHelper;
import com.example.txtreader.util.ClipboardHelper;
import com.example.txtreader.util.DebugLog;
import com.example.txtreader.util.DisplayUtils;
import com.example.txtreader.util.ImagePathHelper;
import com.example.txtreader.util.PermissionHelper;
import com.example.txtreader.util.ReaderColors;
import com.example.txtreader.util.ThemeHelper;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pinyin.lib.core.PinyinConverter;
import pinyin.lib.core.format.PinyinFormat;

/**
 * The activity serves as its own listener: bindListeners registers it for touches on the page
 * container and for the menu popup's dismissal, onResume registers it with the accelerometer when
 * shake-to-open is on, and it is handed to the ReaderMenu constructor.
 */
public class ReadActivity extends BoboboAy implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, SensorEventListener, View.OnClickListener, PopupWindow.OnDismissListener {

    private static final String TAG = "ReadActivity";

    /**
     * Set in initReader to one sixth of the screen width. The centre-zone tests use it as half the
     * zone's width and, doubled, as half its height; on a 1080 x 1920 screen it is 180, so the
     * zone covers x 360 to 720 and y 600 to 1320.
     */
    public static int zoneSize;

    /**
     * Brightness value passed to BrightnessHelper. The menu seek bar shows it scaled against 250,
     * while adjustBrightness clamps it to 0..255; initReader loads separate saved values for day
     * and night, and switching to night sets it to 40.
     */
    private int brightness;
    /**
     * When true, brightness is left to the system; resetFollowSystem clears it whenever a
     * brightness is set by hand, and onPause stores brightness only while it is false.
     */
    private boolean followSystemBrightness;
    private SharedPreferences prefs;
    private TextView progressText;
    private Timer hideTimer;
    private String typefacePath;
    private RecyclerView chapterList;
    private LinearLayout chapterPanel;
    private LinearLayout chapterTab;
    private LinearLayout markTab;
    /**
     * Chapter index parsed by loadChaptersAndMarks. Element 0 of each entry is the title and
     * element 1 the position in the book as a decimal string, which ChapterAdapter parses for
     * scrolling and seeking.
     */
    private List<String[]> chapters;
    /**
     * Bookmarks in the same two-element shape as chapters. The list object is shared with
     * reader.bookmarks, so changes here are what the reader sees, and BookStore.saveMarks stores
     * it after each add or remove made in this class.
     */
    private List<String[]> marks;
    private SensorManager sensorManager;
    private Vibrator vibrator;
    /**
     * Time of the last touch, refreshed near the start of onTouch; the keep-screen timer started
     * in onResume compares it with an eight-minute limit.
     */
    private long lastTouchTime;
    /**
     * Recreated in each onResume and cancelled in onPause, because a cancelled Timer cannot
     * schedule again.
     */
    private Timer keepScreenTimer;
    /**
     * Result of the WRITE_SETTINGS check. BrightnessHelper.setBrightness is called only while it
     * is true; otherwise the brightness paths call PermissionHelper with REQ_BRIGHTNESS.
     */
    private boolean hasWriteSettingsPermission;
    private boolean nightMode;
    /**
     * Read once in initReader; showMenu paints the navigation and status bars dark only when this
     * is true.
     */
    private boolean hasNavigationBar;
    /**
     * Current page background colour; also given to the page container and, when there is no
     * background image, to the status bar.
     */
    private int backgroundColor;
    private int textColor;
    /**
     * True until the first onWindowFocusChanged, which positions progressText once by orientation.
     */
    private boolean firstLayout;
    /**
     * From page_anim_switch; when false, finishPageTurn removes the overlay without the slide
     * animation.
     */
    private boolean pageAnimEnabled;
    /**
     * From page_way. In onTouch, 0 sends taps in the lower half forward and upper half back, 1
     * uses the right and left halves, and 2 sends taps outside the centre forward.
     */
    private int pageTurnMode;
    /**
     * Speech engine shared by read-aloud and copy-mode reading. stopSpeech shuts it down and sets
     * it to null, so the speaking paths rebuild it when they find null.
     */
    private TextToSpeech tts;
    /**
     * From voicekey_read; enables page turns with the volume keys in onKeyDown.
     */
    private boolean voiceKeyEnabled;
    private ChapterAdapter chapterAdapter;
    /**
     * ReaderHandler created on the main thread in initReader; timer tasks and speech callbacks
     * post numbered messages to it rather than touching views from their own threads.
     */
    private Handler handler;
    /**
     * Registered in onResume and unregistered in onPause; one instance is reused across resumes.
     */
    private TimeReceiver timeReceiver;
    /**
     * Time of the last accelerometer sample accepted by onSensorChanged, which drops samples
     * closer than 50 ms.
     */
    private long lastSensorTime;
    /**
     * Previous reading on each accelerometer axis; onSensorChanged measures the change against
     * these.
     */
    private float lastAccelX;
    private float lastAccelY;
    private float lastAccelZ;
    private int startBrightness;//记录起始亮度
    /**
     * Finger position at ACTION_DOWN; gesture tests, overlay offsets and handle drags all measure
     * from it.
     */
    private float downX;
    private float downY;
    /**
     * Latest finger position, updated on move and on lift.
     */
    private float moveX;
    private float moveY;
    private long downTime;//控制长按时间
    /**
     * Whether FLAG_KEEP_SCREEN_ON is meant to be set; onTouch sets the flag again when this is
     * false, after the idle timer or onPause has released it.
     */
    private boolean keepScreenOn;
    /**
     * Receives page touches and holds the temporary overlay layout during page turns.
     */
    private RelativeLayout pageContainer;
    /**
     * Passed with pageBitmap to reader.attachBitmap; its own background carries the optional
     * background image.
     */
    private ImageView backgroundView;
    /**
     * Overlay with a copy of the page being turned away; non-null means a turn is in progress. Its
     * tag is 1 for a forward turn and 2 for a backward one.
     */
    private LinearLayout pageSnapshotLayout;
    /**
     * Screen-sized ARGB_4444 bitmap handed to the reader; rebuilt on configuration change.
     */
    private Bitmap pageBitmap;
    /**
     * Copy of pageBitmap taken when a turn starts; while non-null no second copy is taken, until
     * clearPageSnapshot or the next ACTION_DOWN drops it.
     */
    private Bitmap snapshotBitmap;
    /**
     * Background image loaded from read_background_photo, or null for a plain colour; status-bar
     * colouring and overlay drawing branch on it.
     */
    private Drawable backgroundDrawable;
    /**
     * Page engine, created on the worker thread by applyReaderSettings; it is null until then,
     * which is why the key and touch handlers test it first.
     */
    private BookPageFactory reader;
    private Context context;
    private ContentResolver resolver;
    /**
     * Book being read, from the intent; onPause and saveAndExit skip saving while it is null.
     */
    private BookInfo book;
    private int screenWidth;
    private int screenHeight;
    private ReaderMenu menuPopup;
    /**
     * Request code for the brightness permission; onClick uses 2 for the settings screen and 3 for
     * the image picker, and onActivityResult tells them apart by these numbers.
     */
    private final int REQ_BRIGHTNESS = 1;
    /**
     * One-shot guard: the next onProgressChanged call clears it and returns, so code that moves
     * the seek bar only to mirror a value does not apply that value a second time.
     */
    private boolean suppressProgressUpdate = false;
    /**
     * Cleared when a touch closes the chapter panel, while the slide animation runs, and after a
     * swipe reverses. While false, moves do not turn pages and the next lift only sets it back to
     * true.
     */
    private boolean pageTurnReady = true;
    /**
     * True until the loading task finishes, so seek bar changes made while the book loads are
     * ignored by onProgressChanged.
     */
    private boolean progressReady = true;
    /**
     * From shake_open_menu; decides whether onResume and onPause register and unregister the
     * accelerometer listener.
     */
    private boolean shakeMenuEnabled = false;
    /**
     * Cleared when the engine lacks Chinese voice data; read-aloud and copy-mode reading then show
     * a toast instead of speaking.
     */
    private boolean ttsAvailable = true;
    private boolean seekBarTracking = false;
    /**
     * Set during a move once a vertical drag in the centre zone is seen; later moves keep
     * adjusting brightness, and the lift clears it without turning a page or opening the chapter
     * panel.
     */
    private boolean edgeSwipeHandled = false;
    /**
     * True while the finger stays within 3 dp of the press point; it separates taps and long
     * presses from drags.
     */
    private boolean tapInPlace = false;

    // --------------------------------------------------------------------------------------------
    // 生命周期函数
    // --------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        immersive = true;
        super.onCreate(savedInstanceState);
        // Lets onWindowFocusChanged position progressText on its first call only.
        firstLayout = true;

        // 设置主题
        if (ThemeHelper.isNightMode(this)) {
            // Theme and nightMode are settled before setContentView inflates the layout and before
            // initReader, which picks colours and brightness from nightMode.
            setTheme(R.style.ds);
            nightMode = true;
        } else {
            setTheme(R.style.dq);
            nightMode = false;
        }

        // Opened before initReader, which reads colours, brightness and behaviour flags from it.
        prefs = getSharedPreferences("reader_settings", Context.MODE_PRIVATE);

        // 是否全屏
        if (prefs.getBoolean("full_page_switch", true)) {
            // Fullscreen defaults to on; showMenu and the shake handler leave it, and onDismiss
            // sets it again.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Keeps the screen on from the start; onResume sets it again and the idle timer or onPause
        // clears it.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 隐藏系统导航栏
        if (Build.VERSION.SDK_INT > 16) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        setContentView(R.layout.a2);

        // initReader must come first: it measures the screen and sets backgroundColor, which
        // findViews applies, and creates the handler and colours later code uses.
        initReader();
        findViews();

        // ============================================================
        // 异步加载上次阅读记录

        AsyncTask task = new AsyncTask() {

            // Blocking progress dialog shown in onPreExecute and dismissed after the first page is
            // drawn.
            LoadingDialog loadingDialog;

            @Override
            protected Object doInBackground(Object[] objects) {
                // Runs on a worker thread: builds the reader with saved layout settings and opens
                // the book, so reader stays null until this returns.
                applyReaderSettings();
                loadBook();

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // Back on the main thread, the page bitmap and view are handed to the reader
                // before anything is drawn.
                reader.attachBitmap(pageBitmap, backgroundView);

                // 加载背景图
                String backgroundPath = prefs.getString("read_background_photo", "");
                // An empty path means no image, and loadBackground then clears any background.
                loadBackground(backgroundPath);

                // With a plain colour the status bar takes the page colour; with an image
                // loadBackground has already made it translucent.
                if (backgroundDrawable == null && Build.VERSION.SDK_INT >= 21) {
                    StatusBarHelper.setStatusBarColor(ReadActivity.this, backgroundColor);
                }


                if (nightMode) {
                    menuPopup.nightModeLabel.setText(R.string.cm);
                }

                // Following the system only marks the button; otherwise the saved manual
                // brightness is applied when permission allows.
                if (followSystemBrightness) {
                    menuPopup.brightnessButton.setBackgroundResource(R.drawable.bx);
                } else {
                    if (hasWriteSettingsPermission)
                        BrightnessHelper.setBrightness(ReadActivity.this, brightness);
                }

                // A saved font file that no longer exists is skipped and no typeface is set.
                if (typefacePath != null && new File(typefacePath).exists()) {
                    Typeface tf = Typeface.createFromFile(typefacePath);
                    reader.setTypeface(tf);
                }

                reader.refreshView();

                // progressReady is still true here, so this only positions the bar and does not
                // seek.
                menuPopup.seekBar.setProgress((int) book.getProgress());

                // Needs both book and reader, so it waits until loading is done.
                loadChaptersAndMarks();

                // 关闭对话框
                try {
                    if (!isFinishing() && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }

                // Cleared last so every setProgress above was ignored; from here on seek bar
                // changes take effect.
                if (progressReady) {
                    progressReady = false;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog = new LoadingDialog(context, R.style.fs);
                loadingDialog.setCancelable(false);
                if (!loadingDialog.isShowing())
                    loadingDialog.show();
            }
        };

        task.execute();
        // ============================================================
        bindListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items; the menu key is handled in onKeyDown instead.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Screen-on is wanted again on every resume.
        keepScreenOn = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 时间电池广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        // One receiver instance is reused. ACTION_BATTERY_CHANGED is a sticky broadcast, so
        // registering delivers the current battery level at once.
        timeReceiver = (timeReceiver == null) ? new TimeReceiver() : timeReceiver;
        registerReceiver(timeReceiver, filter);

        // monitor the sensor
        if (shakeMenuEnabled)
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);

        // 每四分钟检查一次，如果超过8分钟，则放弃wakelock
        keepScreenTimer = new Timer();
        // Runs at once and then every four minutes on the timer thread. After eight minutes
        // without a touch it posts message 3 so the flag is cleared on the main thread; a last
        // touch at minute 1 is released at the minute-12 check, the first one at least eight
        // minutes later.
        keepScreenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastTouchTime >= 8 * 60 * 1000) {
                    handler.sendEmptyMessage(3);
                    keepScreenOn = false;
                    DebugLog.debug(TAG, "quit keep screen on");
                }
            }
        }, 0, 4 * 60 * 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 如果是修改亮度申请到了权限
        if (requestCode == REQ_BRIGHTNESS) {
            // Settings.System.canWrite exists from API 23; below that nothing happens for this
            // request.
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.System.canWrite(this)) {
                    DebugLog.debug(TAG, "申请WRITE_SETTINGS权限成功");
                    // With write access granted, the stored brightness is applied and
                    // follow-system mode is dropped since a manual value is now in force.
                    hasWriteSettingsPermission = true;
                    BrightnessHelper.setBrightness(this, brightness);
                    resetFollowSystem();
                } else {
                    Toast.makeText(this, R.string.c1, Toast.LENGTH_LONG).show();
                    DebugLog.debug(TAG, "申请WRITE_SETTINGS权限失败");
                }
            }
        } else {

            // 如果是修改阅读设置
            if (resultCode == Activity.RESULT_OK && requestCode == 2) {
                // Request 2 is the settings screen. onActivityResult runs before onResume, so the
                // reloaded shake flag already decides the accelerometer registration there.
                loadPreferences();
                reader.refreshView();
            } else {

                // 如果是选背景
                if (requestCode == 3 && data != null) {

                    // Request 3 is the image picker; the returned content Uri is turned into a
                    // file path that is stored and then loaded.
                    String selectedImagePath = ImagePathHelper.getPathFromUri(this, data.getData());

                    // 储存
                    prefs.edit().putString("read_background_photo", selectedImagePath).commit();

                    // View 使用背景
                    View menuView = menuPopup.getContentView();
                    // The chosen image also becomes the background of that view in the menu.
                    menuView.findViewById(R.id.k).setBackgroundDrawable(Drawable.createFromPath(selectedImagePath));

                    // 背景使用图片
                    loadBackground(selectedImagePath);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and releases the speech engine when the activity is destroyed.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 保存书籍当前位置
        if (this.book != null) {
            // A reported progress of 0 keeps the value already stored in book instead of writing
            // 0.
            ContentValues values = new ContentValues();
            values.put("book_progress", reader.getProgress() == 0 ? book.getProgress() : reader.getProgress());
            values.put("book_buf_begin", reader.getReadPosition());
            values.put("current_chapter_title", reader.title);
            values.put("last_read_time", System.currentTimeMillis());

            // The row is matched by file path. If no row is updated, BookStore.save creates it and
            // the update runs again; if anything throws, only BookStore.save runs and these values
            // are not written.
            try {

                // 更新到书籍记录中
                int update = resolver.update(TxtReaderContentProvider.BookUris.CONTENT_URI, values,
                        " book_path =?", new String[]{book.getPath()});

                // 如果没有，先保存书籍再更新
                if (update <= 0) {
                    BookStore.save(book, resolver);

                    resolver.update(TxtReaderContentProvider.BookUris.CONTENT_URI, values,
                            " book_path =?", new String[]{book.getPath()});
                }

            } catch (Exception e) {
                BookStore.save(book, resolver);
            }
        }

        // 保存阅读设置
        SharedPreferences.Editor editor = prefs.edit();

        if (reader != null) {

            // Night colours are fixed defaults set in initReader, so only day colours are stored.
            // The background colour is read back from the reader.
            if (!nightMode) {
                editor.putInt("reader_settings_textcolor", reader.getTextColor());
                editor.putInt("reader_settings_bgcolor", reader.getBackgroundColor());
            }

            // Brightness is stored per mode, and only when it was set by hand.
            if (!followSystemBrightness) {
                if (nightMode) {
                    editor.putInt("reader_settings_brightness_night", brightness);
                } else {
                    editor.putInt("reader_settings_brightness_day", brightness);
                }
            }

            editor.putInt("reader_settings_textsize", reader.getTextSize());
            editor.putInt("reader_settings_linespace", reader.getLineSpacing());
            editor.putInt("reader_settings_marginspace", reader.getPaddingX());
            editor.putInt("reader_settings_textspace", reader.getLetterSpacing());
            // blankLines is the paragraph spacing the reader uses.
            editor.putInt("reader_settings_paragraphspace", reader.blankLines);

            editor.putString("reader_settings_typeface", typefacePath);
            editor.putBoolean("reader_settings_brightness_follow_system", followSystemBrightness);

            // apply writes the preferences in the background.
            editor.apply();
        }

        // Pairs with the registration in onResume.
        if (timeReceiver != null)
            unregisterReceiver(timeReceiver);

        if (shakeMenuEnabled) {
            sensorManager.unregisterListener(this);
        }

        // Release screen-on and stop the idle timer; onResume starts a new Timer because a
        // cancelled one cannot be reused.
        keepScreenOn = false;
        releaseKeepScreenOn();

        keepScreenTimer.cancel();
    }

    @Override
    public void onDismiss() {
        // Undoes showMenu when the popup closes: immersive mode returns and fullscreen is set
        // again when the preference is on.
        immersive = true;

        DisplayUtils.showSystemUi(this);
        if (prefs.getBoolean("full_page_switch", true)) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves copy mode, then stops read-aloud, and only otherwise saves the result
        // and closes.
        if (reader.copyMode) {
            reader.copyMode = false;
            reader.refreshView();
        } else {
            if (reader.readingAloud) {
                reader.readingAloud = false;
                stopSpeech();

                // The read-aloud button loses its highlight and the seek bar is enabled again, as
                // in onClick when read-aloud is stopped from the menu.
                View popupView = menuPopup.getContentView();
                popupView.findViewById(R.id.dr)
                        .setBackgroundDrawable(null);
                menuPopup.seekBar.setEnabled(true);

                Toast.makeText(this, R.string.cd, Toast.LENGTH_SHORT).show();
            } else {
                saveAndExit();
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // This condition is the exact negation of the one in onKeyDown, so whenever a volume key
        // press turned a page its release is consumed too and never reaches the default handling.
        if (!voiceKeyEnabled || reader == null || reader.copyMode || reader.showNavigation
                || tts != null && tts.isSpeaking()) {
            return super.onKeyUp(keyCode, event);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                DebugLog.debug(TAG, "KEYCODE_VOLUME_UP");
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                DebugLog.debug(TAG, "KEYCODE_VOLUME_DOWN");
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 正在朗读时音量键翻页无效
        if (voiceKeyEnabled && reader != null && !reader.copyMode && !reader.showNavigation
                && (tts == null || !tts.isSpeaking())) {
            // Volume keys turn pages only when enabled, the reader is loaded, copy mode and the
            // guide are off, and no speech is playing.
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    DebugLog.debug(TAG, "KEYCODE_VOLUME_UP");
                    // Volume up goes back a page and volume down forward; invalidating the view
                    // makes the redrawn bitmap appear.
                    reader.redrawBackward();
                    backgroundView.invalidate();
                    return true;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    DebugLog.debug(TAG, "KEYCODE_VOLUME_DOWN");
                    reader.redraw();
                    backgroundView.invalidate();
                    return true;

                default:
            }
        }

        // 菜单键
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the popup; the event still continues to the default handler.
            if (menuPopup.isShowing()) {
                menuPopup.dismiss();
            } else {
                showMenu();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // --------------------------------------------------------------------------------------------
    // OnClickListener
    // --------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {

        // 当前进度条所调节的项目(进度、字号、行距等)
        View tabView = menuPopup.seekModeView;
        // The seek mode tag is read for every click: 1 progress, 2 text size, 3 line spacing, 4
        // brightness, 5 margin, 6 letter spacing, 10 paragraph spacing. The tab cases set it and
        // the minus and plus cases act on it.
        int seekMode = (Integer) tabView.getTag();

        switch (v.getId()) {
            case R.id.k: // 顶部背景

                // Opens an image picker; the result comes back through onActivityResult with
                // request code 3.
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                try {
                    startActivityForResult(intent, 3);
                } catch (ActivityNotFoundException e) {
                    DebugLog.warn(getClass().getName(), "无程序可以选择图片！");
                }

                break;

            case R.id.l: // 顶部字体颜色选择

                // A custom text colour is offered only in day mode, since night mode uses fixed
                // colours.
                if (!nightMode) {
                    final View innerView = getLayoutInflater().inflate(R.layout.a8,
                            null);
                    final ColorPicker colorPicker = innerView
                            .findViewById(R.id.e8);
                    colorPicker.addSVBar(
                            innerView.findViewById(R.id.e9));
                    // The picker starts from the current text colour.
                    colorPicker.setOldCenterColor(textColor);

                    AlertDialog.Builder colorPickerDialog = new AlertDialog.Builder(this);
                    colorPickerDialog.setView(innerView)
                            .setNegativeButton(android.R.string.no,
                                    null)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // On confirm the colour is applied, saved at once and
                                            // the page redrawn.
                                            textColor = colorPicker.getColor();
                                            reader.setTextColor(textColor);
                                            prefs.edit()
                                                    .putInt("reader_settings_textcolor",
                                                            textColor).commit();
                                            reader.refreshView();
                                        }
                                    }).show();
                }
                break;

            case R.id.m: // 顶部设置

                // The settings screen's result arrives as request code 2.
                Intent settingIntent = new Intent(this, BookSettingActivity.class);
                startActivityForResult(settingIntent, 2);
                break;

            case R.id.cy:

                // 书签页可见且目录未被选中时，切换到目录
                if (markTab.getVisibility() != View.GONE
                        && chapterTab.getAlpha() < 1.0f) {

                    // The panel switches to chapters only when the bookmark tab is shown, the
                    // chapter tab is dimmed and chapters exist; full opacity marks the active tab.
                    if (chapters != null && chapters.size() > 0) {

                        // 切换透明度
                        chapterTab.setAlpha(1.0f);
                        markTab.setAlpha(0.5f);

                        // 替换为目录列表，并刷新
                        chapterAdapter.setItems(chapters, 0);
                        chapterAdapter.notifyDataSetChanged();
                    }
                }

                break;

            case R.id.d0:

                // Mirror of the chapter case: switch to bookmarks when the chapter tab is visible,
                // the bookmark tab is dimmed and bookmarks exist; mode 1 makes the adapter show
                // positions as percentages.
                if (chapterTab.getVisibility() != View.GONE
                        && markTab.getAlpha() < 1.0f) {

                    if (marks != null && marks.size() > 0) {

                        // 切换透明度
                        chapterTab.setAlpha(0.5f);
                        markTab.setAlpha(1.0f);

                        // 替换为书签列表，并刷新
                        chapterAdapter.setItems(marks, 1);
                        chapterAdapter.notifyDataSetChanged();
                    }
                }

                break;

            case 2131558562:
                saveAndExit();
                break;

            case R.id.dp: // 跟随系统

                // Turning follow-system off re-applies the manual brightness when permission
                // allows; turning it on hands brightness back to the system and marks the button.
                if (followSystemBrightness) {
                    resetFollowSystem();
                    if (hasWriteSettingsPermission)
                        BrightnessHelper.setBrightness(this, brightness);
                    break;
                }

                followSystemBrightness = true;
                BrightnessHelper.enableSystemBrightness(this);
                menuPopup.brightnessButton.setBackgroundResource(R.drawable.bx);
                break;

            case R.id.dq:
                // 收集目录、书签内容然后弹出
                showChapterPanel();
                break;

            case R.id.dr: // 朗读

                // While readingAloud is set, the seek bar is disabled, taps and drags do not turn
                // pages, and the minus and plus buttons only show a toast.
                if (!reader.readingAloud) {

                    // The spoken text is the current page's lines joined with no separator.
                    String text = "";
                    for (int i = 0; i < reader.lines.size(); i++) {
                        text += reader.lines.get(i);
                    }

                    // When speech is available the button is highlighted and the seek bar disabled
                    // until read-aloud ends.
                    if (ttsAvailable) {
                        reader.readingAloud = true;
                        v.setBackgroundResource(R.drawable.bx);
                        menuPopup.seekBar.setEnabled(false);

                        final String finalText = text;
                        // After stopSpeech the engine is null and is rebuilt here; speaking waits
                        // for onInit because the engine cannot speak before it is initialised.
                        if (tts == null) {
                            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

                                @Override
                                public void onInit(int status) {
                                    if (status == TextToSpeech.SUCCESS) {
                                        tts.setLanguage(Locale.CHINA);

                                        HashMap<String, String> speechParams = new HashMap<String, String>();
                                        // Setting an utterance id is what makes the completion
                                        // listener below report when the page has been read.
                                        speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                                                finalText);
                                        tts.speak(finalText, TextToSpeech.QUEUE_FLUSH, speechParams);
                                    }
                                }
                            });
                        } else {
                            HashMap<String, String> speechParams = new HashMap<String, String>();
                            speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                                    finalText);
                            tts.speak(finalText, TextToSpeech.QUEUE_FLUSH, speechParams);
                        }

                        // On completion the listener posts message 4, and ReaderHandler turns the
                        // page and reads the next one, so reading continues page after page.
                        tts.setOnUtteranceCompletedListener(
                                new TextToSpeech.OnUtteranceCompletedListener() {
                                    @Override
                                    public void onUtteranceCompleted(String utteranceId) {
                                        if (ttsAvailable) {
                                            handler.sendEmptyMessage(4);
                                            DebugLog.debug(TAG, "onUtteranceCompleted");
                                        }
                                    }
                                }
                        );
                    } else {
                        Toast.makeText(this, R.string.bv, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Tapping again stops read-aloud: the flag is cleared, the controls restored
                    // and the engine shut down.
                    reader.readingAloud = false;
                    v.setBackgroundDrawable(null);
                    menuPopup.seekBar.setEnabled(true);
                    stopSpeech();
                }
                break;

            case R.id.ds: { // 夜间、白天模式切换

                // These locals shadow the fields; only backgroundColor is copied back to its field
                // below.
                final int bgColor;
                final int textColor;

                // 设置UI
                if (nightMode) {

                    // nightMode still holds the old mode here, so true means switching to day: the
                    // image tint is removed and the saved day colours return.
                    if (backgroundDrawable != null)
                        backgroundDrawable.clearColorFilter();

                    menuPopup.nightModeLabel.setText(R.string.bo);

                    textColor = prefs.getInt("reader_settings_textcolor",
                            ReaderColors.defaultTextColor);
                    bgColor = prefs.getInt("reader_settings_bgcolor",
                            ReaderColors.defaultBackgroundColor);
                } else {
                    // Switching to night uses fixed colours, tints any background image with a
                    // multiply filter and sets brightness to 40.
                    menuPopup.nightModeLabel.setText(R.string.cm);

                    textColor = ContextCompat.getColor(this, R.color.at);
                    bgColor = ContextCompat.getColor(this, R.color.au);

                    if (backgroundDrawable != null) {
                        backgroundDrawable.setColorFilter(
                                ContextCompat.getColor(this, R.color.au),
                                PorterDuff.Mode.MULTIPLY);
                    }

                    // 夜间亮度
                    brightness = 40;
                    if (!followSystemBrightness && hasWriteSettingsPermission) {
                        BrightnessHelper.setBrightness(this, brightness);
                    }
                }

                reader.setTextColor(textColor);
                reader.setBackgroundColor(bgColor);
                pageContainer.setBackgroundColor(bgColor);
                backgroundColor = bgColor;

                if (backgroundDrawable == null && Build.VERSION.SDK_INT >= 21) {
                    StatusBarHelper.setStatusBarColor(this, bgColor);
                }

                reader.refreshView();

                // 变更昼夜态，并提交
                nightMode = !nightMode;
                // The flag flips after the colours are applied; time_mode is stored as 2 for night
                // and 1 for day, along with the day of the month of the change.
                prefs.edit()
                        .putInt("time_mode", nightMode ? 2 : 1)
                        .putInt("last_time_mode_change_date",
                                Calendar.getInstance().get(Calendar.DATE))
                        .apply();
                break;
            }

            case R.id.dt: // 减

                // Minus and plus only show a toast during read-aloud.
                if (reader.readingAloud) {
                    Toast.makeText(this, R.string.cf, Toast.LENGTH_SHORT).show();
                    break;
                }

                switch (seekMode) {
                    case 1:

                        // 上一页
                        reader.prevPage();
                        // Progress mode goes back one page and mirrors the new position; the
                        // suppress flag stops onProgressChanged seeking again. The label keeps two
                        // decimals, so 12.3456 shows as 12.35 %.
                        suppressProgressUpdate = true;
                        double progress = reader.getProgress();

                        menuPopup.seekBar.setProgress((int) progress);
                        BigDecimal bd = new BigDecimal(progress);
                        progressText.setText(bd.setScale(2, RoundingMode.HALF_DOWN).toString() + " %");

                        if (progressText.getVisibility() == View.GONE) {
                            progressText.setVisibility(View.VISIBLE);
                        }
                        hideProgressDelayed();
                        break;

                    case 2:

                        // Text size steps down by 1 but not below 12; the bar is moved without
                        // suppression, so onProgressChanged applies the new size. At 12 nothing
                        // changes.
                        int textSize = reader.getTextSize();
                        if (textSize - 1 >= 12) {
                            textSize -= 1;
                            menuPopup.seekBar.setProgress(textSize);
                        }
                        break;

                    case 3:

                        // The bar holds line spacing times 3, so spacing 10 becomes 9 and the bar
                        // 27, which onProgressChanged divides by 3 again. Spacing stops at 1.
                        int lineSpace = reader.getLineSpacing() - 1;
                        if (lineSpace > 0) {
                            menuPopup.seekBar.setProgress(lineSpace * 3);
                        }
                        break;

                    case 4:

                        // The bar shows brightness against 250 on a 0..100 scale, so 124 gives 49.
                        // Without write permission PermissionHelper.checkPermission is called
                        // instead.
                        if (hasWriteSettingsPermission) {
                            if (brightness > 0) {
                                brightness--;
                                menuPopup.seekBar.setProgress((int) (brightness * 1f / 250 * 100));
                                resetFollowSystem();
                            }
                        } else {
                            PermissionHelper.checkPermission(this, REQ_BRIGHTNESS);
                        }
                        break;

                    case 5:

                        // Margin maps one to one onto the bar and stops at 1.
                        int marginSize = reader.getPaddingX() - 1;
                        if (marginSize > 0) {
                            menuPopup.seekBar.setProgress(marginSize);
                        }
                        break;

                    case 6:

                        // Letter spacing uses steps of 20, so 0..5 fills the bar; 2 becomes 1 and
                        // the bar 20.
                        int wordspace = reader.getLetterSpacing() - 1;
                        if (wordspace >= 0) {
                            menuPopup.seekBar.setProgress(wordspace * 20);
                        }
                        break;

                    case 10:

                        // Paragraph spacing uses steps of 25, so 0..4 fills the bar.
                        int paraSpace = reader.blankLines - 1;
                        if (paraSpace >= 0) {
                            menuPopup.seekBar.setProgress(paraSpace * 25);
                        }
                        break;
                }

                break;

            case R.id.dv: // 加

                if (reader.readingAloud) {
                    Toast.makeText(this, R.string.cf, Toast.LENGTH_SHORT).show();
                    break;
                }

                switch (seekMode) {
                    case 1:
                        // Progress mode goes forward one page and mirrors the position like the
                        // minus case.
                        reader.nextPage();
                        double progress = reader.getProgress();
                        BigDecimal bd = new BigDecimal(progress);

                        suppressProgressUpdate = true;
                        menuPopup.seekBar.setProgress((int) progress);
                        progressText.setText(bd.setScale(2, RoundingMode.HALF_DOWN).toString() + " %");

                        if (progressText.getVisibility() == View.GONE) {
                            progressText.setVisibility(View.VISIBLE);
                        }
                        hideProgressDelayed();
                        break;

                    case 2:
                        int textSize = reader.getTextSize();
                        // Text size grows by 1 from 12 up; SeekBar clamps the value to its own
                        // maximum.
                        if (textSize >= 12) {
                            textSize += 1;
                            menuPopup.seekBar.setProgress(textSize);
                        }
                        break;

                    case 3:
                        int lineSpace = reader.getLineSpacing() + 1;
                        // Line spacing stops at 33, the largest value whose triple stays under
                        // 100.
                        if (lineSpace * 3 < 100) {
                            menuPopup.seekBar.setProgress(lineSpace * 3);
                        }
                        break;

                    case 4:
                        if (hasWriteSettingsPermission) {
                            // Brightness rises to 250 at most; without permission WRITE_SETTINGS
                            // is requested with REQ_BRIGHTNESS.
                            if (brightness < 250) {
                                brightness++;
                                menuPopup.seekBar.setProgress((int) (brightness * 1f / 250 * 100));
                                resetFollowSystem();
                            }
                        } else {
                            PermissionHelper.requestPermission(this, new String[]{Manifest.permission.WRITE_SETTINGS},
                                    R.string.c1, REQ_BRIGHTNESS);
                        }
                        break;

                    case 5:

                        int marginSize = reader.getPaddingX() + 1;
                        // Margin stops at 99.
                        if (marginSize < 100) {
                            menuPopup.seekBar.setProgress(marginSize);
                        }
                        break;

                    case 6:

                        int wordspace = reader.getLetterSpacing() + 1;
                        // Letter spacing stops at 5, which fills the bar at 100.
                        if (wordspace <= 5) {
                            menuPopup.seekBar.setProgress(wordspace * 20);
                        }
                        break;

                    case 10:
                        int paraSpace = reader.blankLines + 1;
                        // Paragraph spacing stops at 4, which fills the bar at 100.
                        if (paraSpace <= 4) {
                            menuPopup.seekBar.setProgress(paraSpace * 25);
                        }
                        break;
                }

                break;

            case R.id.dx: // 进度

                // Each tab case highlights its tab, sets the bar to the current value in that
                // mode's scale and stores the mode tag; highlightPanelTab raises the suppress flag
                // so the move is not applied as a change.
                highlightPanelTab(v);

                menuPopup.seekBar.setProgress((int) reader.getProgress());
                menuPopup.seekModeView.setTag(1);

                break;

            case R.id.dy: // 文本大小
                highlightPanelTab(v);

                menuPopup.seekModeView.setTag(2);
                menuPopup.seekBar.setProgress(reader.getTextSize());

                break;

            case R.id.dz: // 亮度

                highlightPanelTab(v);

                // Brightness 125 shows as 50 on the bar.
                menuPopup.seekBar.setProgress((int) (brightness * 1f / 250 * 100));
                menuPopup.seekModeView.setTag(4);
                break;

            case R.id.e0: // 行间距

                highlightPanelTab(v);
                menuPopup.seekBar.setProgress(reader.getLineSpacing() * 3);
                menuPopup.seekModeView.setTag(3);
                break;

            case R.id.e1: // 边沿间距

                highlightPanelTab(v);
                menuPopup.seekBar.setProgress(reader.getPaddingX());
                menuPopup.seekModeView.setTag(5);
                break;

            case R.id.e2: // 字体间隔

                highlightPanelTab(v);
                menuPopup.seekBar.setProgress(reader.getLetterSpacing() * 20);
                menuPopup.seekModeView.setTag(6);
                break;

            case R.id.e3: // 段落间距

                highlightPanelTab(v);
                menuPopup.seekBar.setProgress(reader.blankLines * 25);
                menuPopup.seekModeView.setTag(10);
                break;

            case R.id.e4: // 背景

                // The colour and font tabs record the choice in selectedTab (7 background, 9 text
                // colour, 8 font), which the default case reads when a swatch or font item is
                // clicked.
                menuPopup.backgroundColorTab.setBackgroundResource(R.drawable.bx);

                // 设置其他标签背景
                if (Build.VERSION.SDK_INT >= 16) {
                    menuPopup.textColorTab.setBackground(null);
                    menuPopup.fontTab.setBackground(null);
                } else {
                    menuPopup.textColorTab.setBackgroundDrawable(null);
                    menuPopup.fontTab.setBackgroundDrawable(null);
                }

                menuPopup.selectedTab.setTag(7);
                menuPopup.showBackgroundColors();
                break;

            case R.id.e5: // 文本色

                menuPopup.textColorTab.setBackgroundResource(R.drawable.bx);

                // 设置其他标签背景
                if (Build.VERSION.SDK_INT >= 16) {
                    menuPopup.backgroundColorTab.setBackground(null);
                    menuPopup.fontTab.setBackground(null);
                } else {
                    menuPopup.backgroundColorTab.setBackgroundDrawable(null);
                    menuPopup.fontTab.setBackgroundDrawable(null);
                }

                menuPopup.selectedTab.setTag(9);
                menuPopup.showTextColors();

                break;

            case R.id.e6: // 字体

                menuPopup.fontTab.setBackgroundResource(R.drawable.bx);

                // 设置其他标签背景
                if (Build.VERSION.SDK_INT >= 16) {
                    menuPopup.backgroundColorTab.setBackground(null);
                    menuPopup.textColorTab.setBackground(null);
                } else {
                    menuPopup.backgroundColorTab.setBackgroundDrawable(null);
                    menuPopup.textColorTab.setBackgroundDrawable(null);
                }

                menuPopup.selectedTab.setTag(8);
                menuPopup.showFonts();
                break;

            default: // 字体、背景颜色、文字颜色
                // Any other view is a swatch or a font item: swatches carry their colour as a
                // ColorDrawable background and font items carry the font path in their tag.
                final int selectedTab = (Integer) menuPopup.selectedTab.getTag();

                // 文本颜色变更
                if (selectedTab == 9) {
                    textColor = ((ColorDrawable) v.getBackground()).getColor();
                    reader.setTextColor(textColor);

                    prefs.edit().putInt("reader_settings_textcolor", textColor).commit();
                    reader.refreshView();
                } else {

                    if (selectedTab == 7) {
                        // Choosing a colour drops any background image and clears its stored path.
                        if (reader.transparentBg) {
                            reader.transparentBg = false;
                            backgroundDrawable = null;

                            prefs.edit().putString("read_background_photo", "").commit();
                        }

                        backgroundColor = ((ColorDrawable) v.getBackground()).getColor();

                        reader.setBackgroundColor(backgroundColor);

                        prefs.edit().putInt("reader_settings_bgcolor", backgroundColor).commit();
                        reader.refreshView();

                        // With fullscreen on, the status bar follows the new colour.
                        if (prefs.getBoolean("full_page_switch", true)
                                && Build.VERSION.SDK_INT >= 21) {
                            StatusBarHelper.setStatusBarColor(this, backgroundColor);
                        }
                    } else {
                        if (selectedTab == 8) {
                            // 字体文件路径保存在标签中
                            typefacePath = (String) v.getTag();
                            // The path is kept so onPause saves it and the chapter list rebinds
                            // with the same font.
                            reader.setTypeface(((TextView) v).getTypeface());

                            if (chapterList.getAdapter() != null) {
                                chapterList.getAdapter().notifyDataSetChanged();
                            }

                            // Layout changes here and in onProgressChanged redraw through
                            // refreshFromPos, while colour changes redraw through refreshView.
                            reader.refreshFromPos();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // On rotation the cached size is refreshed; the page bitmap is rebuilt at the new size and
        // handed to the reader only once page lines exist.
        screenWidth = DisplayUtils.getScreenWidth(this);
        screenHeight = DisplayUtils.getScreenHeight(this);

        // 横竖屏切换
        if (reader != null && reader.lines != null) {

            backgroundView.getLayoutParams().height = screenHeight;
            backgroundView.getLayoutParams().width = screenWidth;
            pageBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_4444);

            reader.attachBitmap(pageBitmap, backgroundView);
            reader.recalculateLayout();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignored until the loading task has finished.
        if (progressReady)
            return;

        // Consumes the one-shot flag set by code that mirrored a value onto the bar.
        if (suppressProgressUpdate) {
            suppressProgressUpdate = false;
            return;
        }

        int seekMode = (Integer) menuPopup.seekModeView.getTag();

        switch (seekMode) {
            case 1:
                // Progress mode seeks to the whole percentage and shows it.
                reader.seekToPercent(progress);

                if (progressText.getVisibility() == View.GONE) {
                    progressText.setVisibility(View.VISIBLE);
                }

                progressText.setText(progress + " %");
                break;

            case 2:
                // Values under 12 snap the bar to 12, which re-enters this method with 12; this
                // call then applies 12 too.
                if (progress < 12) {
                    seekBar.setProgress(12);
                    progress = 12;
                }

                if (progressText.getVisibility() == View.GONE) {
                    progressText.setVisibility(View.VISIBLE);
                }

                progressText.setText(progress + "");
                reader.setTextSize(progress);
                reader.refreshFromPos();
                break;

            case 3:

                // Bar value over 3 is the spacing: 27 gives 9.
                int lineSpace = progress / 3;
                reader.setLineSpacing(lineSpace);
                reader.refreshFromPos();

                if (progressText.getVisibility() == View.GONE) {
                    progressText.setVisibility(View.VISIBLE);
                }

                progressText.setText(lineSpace + "");
                break;

            case 4:

                if (hasWriteSettingsPermission) {
                    // The bar's 0..100 scales to 0..250: 40 gives 100.
                    brightness = (int) (progress * 1f / 100 * 250);
                    BrightnessHelper.setBrightness(this, brightness);

                    if (progressText.getVisibility() == View.GONE) {
                        progressText.setVisibility(View.VISIBLE);
                    }

                    progressText.setText(brightness + "");
                    resetFollowSystem();
                } else {
                    PermissionHelper.checkPermission(this, REQ_BRIGHTNESS);
                }
                break;

            case 5:
                reader.setPaddingX(progress);
                reader.refreshFromPos();

                if (progressText.getVisibility() == View.GONE) {
                    progressText.setVisibility(View.VISIBLE);
                }

                progressText.setText(progress + "");
                break;

            case 6:
                // Steps of 20 give 0..5, so 59 gives 2; the page redraws only when the step
                // changes.
                int letterSpacing = progress / 20;
                if (letterSpacing != reader.getLetterSpacing()) {
                    reader.setLetterSpacing(letterSpacing);
                    reader.refreshFromPos();

                    if (progressText.getVisibility() == View.GONE) {
                        progressText.setVisibility(View.VISIBLE);
                    }

                    progressText.setText(letterSpacing + "");
                }
                break;

            case 10:
                // Steps of 25 give 0..4, so 60 gives 2; the page redraws only when the step
                // changes.
                int blankLines = progress / 25;
                if (blankLines != reader.blankLines) {
                    reader.blankLines = blankLines;
                    reader.refreshFromPos();

                    if (progressText.getVisibility() == View.GONE) {
                        progressText.setVisibility(View.VISIBLE);
                    }

                    progressText.setText(blankLines + "");
                }
                break;


        }

        // Changes that get past the two guards restart the three-second hide of the label.
        hideProgressDelayed();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seekBarTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekBarTracking = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns true when this listener consumed the event; the checks below run in a fixed
        // order, so earlier modes take precedence.
        boolean handled = false;
        // Until the book is loaded every touch is consumed and ignored.
        if (reader == null || reader.book == null) {
            return true;
        }
        // Any touch refreshes the idle time and restores keep-screen-on if the timer had released
        // it.
        lastTouchTime = System.currentTimeMillis();
        //设置keepscreenon状态
        if (!keepScreenOn) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            keepScreenOn = true;
        }

        //目录页可见时将其收起
        if (chapterPanel.getVisibility() == View.VISIBLE) {
            // A touch while the chapter panel is open slides it 400 px to the left and clears
            // pageTurnReady, so this gesture's lift does not turn a page.
            TranslateAnimation ta = new TranslateAnimation(0.0f, -400.0f, 0.0f,
                    0.0f);
            ta.setDuration(200);
            chapterPanel.startAnimation(ta);
            chapterPanel.setVisibility(View.GONE);
            pageTurnReady = false;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: // 按下

                // While the first-run guide is shown, press and move do nothing; the lift opens
                // the guide dialogs.
                if (reader.showNavigation) {
                    handled = true;
                    break;
                }

                // Brightness at the start of the gesture, the base adjustBrightness adds to.
                startBrightness = brightness;

                downX = event.getX();
                downY = event.getY();
                moveX = event.getX();
                moveY = event.getY();

                // Press time for the 500 ms long-press test on lift.
                downTime = System.currentTimeMillis();

                // In copy mode the press is tested against the copy, read and pinyin buttons, then
                // the end and start handles; activeHandle becomes 3, 4, 5, 1 or 0, and stays
                // unchanged when nothing matches.
                if (reader.copyMode) {
                    if (reader.copyRect.contains(downX, downY)) {
                        DebugLog.debug(TAG, "in copy button area");
                        reader.activeHandle = 3;
                    } else if (reader.readRect.contains(downX, downY)) {
                        DebugLog.debug(TAG, "in read button area");
                        reader.activeHandle = 4;
                    } else if (reader.pinyinRect != null && reader.pinyinRect.contains(downX, downY)) {
                        DebugLog.debug(TAG, "in pinyin button area");
                        reader.activeHandle = 5;
                    } else if (reader.endHandleRect.contains(downX, downY)) {
                        DebugLog.debug(TAG, "in bottom copy drag area");
                        reader.activeHandle = 1;
                    } else if (reader.startHandleRect.contains(downX, downY)) {
                        DebugLog.debug(TAG, "in top copy drag area");
                        reader.activeHandle = 0;
                    }
                    handled = true;
                    break;
                }

                // A press on the bookmark area sets activeHandle 6; the lift then adds or removes
                // the page's bookmark.
                if (reader.bookmarkRect.contains(downX, downY)) {
                    DebugLog.debug(TAG, "in MARK area");
                    reader.activeHandle = 6;
                    handled = true;
                    break;
                }

                // A new press drops any overlay left from an unfinished turn.
                if (snapshotBitmap != null) {
                    snapshotBitmap = null;
                }

                if (pageSnapshotLayout != null) {
                    pageContainer.removeView(pageSnapshotLayout);
                    pageSnapshotLayout = null;
                }

                break;

            case MotionEvent.ACTION_UP: // 抬起
            case MotionEvent.ACTION_CANCEL:

                // Lift and cancel take the same path.
                tapInPlace = isTapInPlace(event);

                moveX = event.getX();
                moveY = event.getY();

                // 如果是弹出教学页面，无需做其他判断
                if (reader.showNavigation) {

                    // Guide dialogs use a dark or light Holo theme by mode; if_first_time_read is
                    // stored false only when the second dialog is confirmed.
                    int theme = nightMode ?
                            android.R.style.Theme_Holo_Dialog_NoActionBar :
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar;

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, theme);
                    alertDialog.setMessage(R.string.b9).setPositiveButton(R.string.bg,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context,
                                            nightMode ? android.R.style.Theme_Holo_Dialog_NoActionBar : android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                                    alertDialog.setMessage(R.string.a8)
                                            .setPositiveButton(R.string.bg,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            prefs.edit()
                                                                    .putBoolean(
                                                                            "if_first_time_read",
                                                                            false)
                                                                    .apply();

                                                            reader.showNavigation = false;
                                                            reader.refreshView();
                                                        }
                                                    }).show();
                                }
                            }).show();
                    handled = true;
                    break;
                }

                // 中央区域水平滑动：展示目录
                if (!edgeSwipeHandled && !reader.copyMode
                        && pageSnapshotLayout == null && isHorizontalSwipe()) {
                    // A horizontal drag started in the centre zone opens the chapter panel, unless
                    // it was a brightness drag, copy mode is on or a turn is under way.
                    showChapterPanel();
                    handled = true;
                    break;
                }

                // 拷贝模式
                if (reader.copyMode) {

                    // Codes 3, 4 and 5 act on the selection with non-breaking spaces removed; 0
                    // and 1 end a handle drag; any other value leaves copy mode.
                    if (reader.activeHandle != 0 && reader.activeHandle != 1) {
                        if (reader.activeHandle == 3) {

                            String content = reader.selectedText.toString().replace("\u00A0", "");
                            // Copying also ends copy mode and redraws the page.
                            ClipboardHelper.copyToClipboard(content, this);

                            DebugLog.debug(TAG, content);
                            Toast.makeText(this, R.string.ai, Toast.LENGTH_LONG).show();
                            reader.copyMode = false;
                            reader.refreshView();
                        } else if (reader.activeHandle == 4) {
                            final String content = reader.selectedText.toString().replace("\u00A0", "");
                            // Reads the selection aloud; a null engine is rebuilt and speaks once
                            // initialised.
                            if (ttsAvailable) {
                                if (tts == null) {
                                    tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

                                        @Override
                                        public void onInit(int status) {
                                            if (status == TextToSpeech.SUCCESS) {
                                                tts.setLanguage(Locale.CHINA);
                                                tts.speak(content, TextToSpeech.QUEUE_FLUSH,
                                                        null);
                                            }
                                        }
                                    });
                                } else {
                                    tts.speak(content, TextToSpeech.QUEUE_FLUSH,
                                            null);
                                }
                            } else {
                                Toast.makeText(this, R.string.bv, Toast.LENGTH_LONG).show();
                            }
                        } else if (reader.activeHandle == 5) {
                            // The pinyin of the selection shows in the progress label for five
                            // seconds.
                            String content = PinyinConverter.toPinyin(
                                    reader.selectedText.toString().replace("\u00A0", ""),
                                    new PinyinFormat(), " ");

                            if (progressText.getVisibility() == View.GONE) {
                                progressText.setVisibility(View.VISIBLE);
                            }
                            progressText.setText(content);
                            scheduleHideAfter(5 * 1000);
                        } else {
                            reader.copyMode = false;
                            reader.refreshView();
                        }
                    } else {
                        // Final handle offset from the press point; true is passed here and false
                        // during moves.
                        reader.moveCopyHandle(moveX - downX, moveY - downY, true);
                    }

                    // Reset so the next gesture starts with no active handle.
                    reader.activeHandle = -1;
                    handled = true;
                    break;
                }

                // 点击页书签
                if (reader.activeHandle == 6) {
                    // pageMarkIndex is -1 when the current page has no bookmark. Otherwise it is
                    // the index into marks of that page's bookmark, and the press removes it.
                    reader.activeHandle = -1;
                    if (reader.pageMarkIndex == -1) {
                        // The page key splits on the same separator as stored marks, giving an
                        // entry of the same two-element shape.
                        String line = reader.getPageKey();

                        // 建立列表
                        if (marks == null) {
                            // The first mark creates the list, shares it with the reader and shows
                            // the bookmark tab.
                            marks = new ArrayList<>();
                            reader.bookmarks = marks;
                            markTab.setVisibility(View.VISIBLE);
                        }

                        marks.add(line.split("%%%%%%"));
                        if (markTab.getVisibility() == View.GONE) {
                            markTab.setVisibility(View.VISIBLE);
                        }
                    } else {
                        removeMark(reader.pageMarkIndex);
                    }

                    // 保存
                    BookStore.saveMarks(this, book.getPath(), marks);
                    // Redraw so the page shows its new bookmark state.
                    reader.refreshView();
                    handled = true;
                    break;
                }

                // 长按判断
                if (System.currentTimeMillis() - downTime > 500 && tapInPlace) {
                    // A lift more than 500 ms after the press and still within 3 dp of it starts
                    // copy mode at that point.
                    DebugLog.debug(TAG, "long touched");
                    reader.startCopyMode(moveX, moveY);
                    handled = true;
                    break;
                }

                // 翻页准备未就绪，则跳过执行
                if (!pageTurnReady) {
                    // An earlier step cleared readiness; this lift only restores it.
                    pageTurnReady = true;
                    tapInPlace = false;
                    break;
                }

                // 刚调节过亮度，则结束
                if (edgeSwipeHandled) {
                    // A brightness drag ends here without a page turn.
                    edgeSwipeHandled = false;
                    tapInPlace = false;
                    break;
                }

                // 没有翻页截图
                if (pageSnapshotLayout == null) {

                    // A tap in the centre opens the menu; elsewhere it turns a page by
                    // pageTurnMode, unless read-aloud is on.
                    if (tapInPlace) {

                        // 中央菜单
                        if (isCenterTap()) {
                            showMenu();
                        } else {

                            // 朗读时不允许翻页
                            if (reader.readingAloud) {
                                handled = true;
                                break;
                            }

                            // Mode 2 goes forward regardless of isAtEnd; modes 0 and 1 go forward
                            // from the lower or right half unless the book is at its end. On a
                            // 1920 px tall screen in mode 0, y 1000 goes forward and y 900 back.
                            if (pageTurnMode == 2
                                    || ((pageTurnMode == 0 && moveY >= screenHeight / 2)
                                    || (pageTurnMode == 1 && moveX >= screenWidth / 2)) && !reader.isAtEnd()) {

                                // A tap builds an overlay just as a drag does, and finishPageTurn
                                // below slides it away.
                                pageForward();
                            } else {
                                if ((pageTurnMode == 0 && moveY < screenHeight / 2)
                                        || (pageTurnMode == 1 && moveX < screenWidth / 2)) {

                                    // 上一页
                                    pageBackward();
                                }
                            }
                        }
                    } else {

                        // 滚动模式下位移时，则刷新页面
                        if (reader.pageMode == 1) {
                            // In scroll mode, releasing a drag calls updateScroll and ends the
                            // gesture.
                            reader.updateScroll();
                            handled = true;
                            break;
                        }
                    }
                }

                // 有翻页截图，则结束翻页
                if (pageSnapshotLayout != null) {
                    // An overlay from a drag or tap is finished here, with or without animation.
                    finishPageTurn();
                }

                tapInPlace = false;
                break;

            case MotionEvent.ACTION_MOVE: // 滑动

                if (reader.showNavigation) {
                    handled = true;
                    break;
                }

                // Moves keep tapInPlace current, so leaving the 3 dp radius turns the gesture into
                // a drag.
                tapInPlace = isTapInPlace(event);
                moveX = event.getX();
                moveY = event.getY();

                if (reader.copyMode) {
                    if (reader.activeHandle == 0 || reader.activeHandle == 1) {
                        // Only the start and end handles follow the finger.
                        reader.moveCopyHandle(moveX - downX, moveY - downY, false);
                    }
                    handled = true;
                    break;
                }

                // A press that began on the bookmark area ignores movement.
                if (reader.activeHandle == 6) {
                    handled = true;
                    break;
                }

                // 滚动模式
                if (reader.pageMode == 1) {
                    // Scroll mode offsets the page by the vertical drag distance.
                    reader.dragOffset = (int) (moveY - downY);
                    reader.refreshView();
                    handled = true;
                    break;
                }

                // Drags act only while readiness is set and the finger has left the 3 dp tap
                // radius.
                if (pageTurnReady && !tapInPlace) {
                    if (pageSnapshotLayout == null) {

                        // 中央区域竖直滑动：调节亮度
                        if (edgeSwipeHandled || (edgeSwipeHandled = isVerticalSwipe())) {
                            // The assignment keeps its result, so once a centre vertical drag is
                            // seen the rest of the gesture adjusts brightness even if it later
                            // drifts sideways.
                            adjustBrightness();
                            handled = true;
                            break;
                        }

                        // Other drags that began in the centre do not turn pages.
                        if (isCenterTap()) {
                            handled = true;
                            break;
                        }

                        // Read-aloud blocks drag turns with a toast.
                        if (reader.readingAloud) {
                            Toast.makeText(this, R.string.cf, Toast.LENGTH_LONG).show();
                            handled = true;
                            break;
                        }
                    }
                    // Starts or moves a drag page turn.
                    handleSwipeMove();
                }
                break;

            default:
                break;
        }

        return handled;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On first focus the label's bottom margin is set to three quarters of the screen height
        // in landscape or half in portrait; a 1080 px height in landscape gives 810.
        if (firstLayout) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((RelativeLayout.LayoutParams) progressText.getLayoutParams()).bottomMargin = (int) (screenHeight * 3.0f / 4.0f);
            } else {
                ((RelativeLayout.LayoutParams) progressText.getLayoutParams()).bottomMargin = (int) (screenHeight * 2.0f / 4.0f);
            }
            firstLayout = false;
        }
    }

    // --------------------------------------------------------------------------------------------
    // 传感器
    // --------------------------------------------------------------------------------------------

    @Override
    // 重力感应
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }

        long current = System.currentTimeMillis();
        long timeDiff = current - lastSensorTime;
        // Samples closer than 50 ms are dropped, which also fixes the time base for the speed
        // below.
        if (timeDiff < 50) {
            return;
        }
        lastSensorTime = current;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Speed is the change in acceleration divided by the elapsed milliseconds, times 10000; a
        // change of 10 over 50 ms gives 2000, the threshold. The first accepted sample compares
        // against zeros.
        float diffX = x - lastAccelX;
        float diffY = y - lastAccelY;
        float diffZ = z - lastAccelZ;
        lastAccelX = x;
        lastAccelY = y;
        lastAccelZ = z;

        // 甩动速度
        double speed = Math.sqrt(diffX * diffX + diffY * diffY + diffZ * diffZ) / timeDiff * 10000;

        // 速度达到2000时弹出菜单
        if (speed >= 2000 && !menuPopup.isShowing()) {

            // Vibrates for 100 ms, shows the menu and leaves fullscreen when the preference is on.
            vibrator.vibrate(100);
            menuPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            if (prefs.getBoolean("full_page_switch", true)) {
                exitFullScreen();
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    private void loadBook() {

        // 来源为外部程序的打开
        if (TextUtils.equals(getIntent().getAction(), Intent.ACTION_VIEW)) {

            // 获取书籍
            Uri uri = getIntent().getData();
            // Runs on the worker thread. A view intent from another app gives a Uri whose path
            // finds or creates the book record, and a flag is left in main_top_pref; otherwise the
            // book comes serialized in the txt_info extra.
            book = BookStore.getOrCreate(uri.getPath(), resolver);
            getSharedPreferences("main_top_pref", MODE_PRIVATE).edit()
                    .putBoolean("open_book_outside", true)
                    .apply();

        } else {
            book = (BookInfo) getIntent().getSerializableExtra("txt_info");
        }

        if (book != null) {
            // Stays null when the stored index is empty, the record is new or the lookup throws,
            // and then an index is built in the background below.
            String chaptersStr = null;

            try {
                Cursor cursor = resolver.query(TxtReaderContentProvider.BookUris.CONTENT_URI, new String[] {"book_chapters"},
                        " book_path =?", new String[]{book.getPath()}, null);

                // A null cursor creates the record and returns before the book is opened.
                if (cursor == null) {
                    BookStore.getOrCreate(book.getPath(), resolver);
                    return;
                }

                if (cursor.moveToNext()) {
                    chaptersStr = cursor.getString(0);
                } else {
                    // No row yet: the record is created and the index will be built.
                    BookStore.getOrCreate(book.getPath(), resolver);
                    chaptersStr = null;
                }

                cursor.close();

                // 先打开
                reader.openBook(book);
                // The reader opens the book and takes its saved chapter title.
                reader.title = book.getCurrentTitle();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // 如果储存的章节为空
            if (chaptersStr == null) {
                // The index is computed on a separate thread with its own BookPageFactory, leaving
                // the displayed reader untouched; it is only written to the provider, and
                // loadChaptersAndMarks picks it up the next time it runs.
                DebugLog.debug("devlog", "getchapter");

                // 异步线程加载章节
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BookPageFactory pageFactory = new BookPageFactory();

                            // 计算图书目录
                            String chapters = pageFactory.openBookLazy(book).buildChapterIndex();

                            ContentValues values = new ContentValues();
                            values.put("book_chapters", chapters);

                            // 更新书籍记录
                            getContentResolver().update(TxtReaderContentProvider.BookUris.CONTENT_URI, values,
                                    "book_path = ?",
                                    new String[]{book.getPath()});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

    }

    // --------------------------------------------------------------------------------------------
    // 控件
    // --------------------------------------------------------------------------------------------

    private void findViews() {
        backgroundView = findViewById(R.id.cu);
        // Sized to the screen measured in initReader.
        backgroundView.getLayoutParams().height = screenHeight;
        backgroundView.getLayoutParams().width = screenWidth;

        pageContainer = findViewById(R.id.ct);

        progressText = findViewById(R.id.cv);

        // The menu is built here; onClick later reads its seek bar, tabs and buttons.
        menuPopup =
                new ReaderMenu(this, this, this);

        chapterList = findViewById(R.id.d1);

        // 依次，目录面板、目录标签、书签标签
        chapterPanel = findViewById(R.id.cw);
        chapterTab = findViewById(R.id.cx);
        markTab = findViewById(R.id.cz);

        pageContainer.setBackgroundColor(backgroundColor);
    }

    // --------------------------------------------------------------------------------------------
    // form setup
    // --------------------------------------------------------------------------------------------
    private void applyReaderSettings() {
        // Runs on the worker thread; the colours come from fields initReader has already set.
        reader = new BookPageFactory(this, screenWidth, screenHeight);

        // 是否显示“如何使用”页
        reader.showNavigation = prefs.getBoolean("if_first_time_read", true);

        // Text size defaults to 12 dp converted to pixels.
        int textSize = prefs.getInt("reader_settings_textsize", DisplayUtils.dpToPx(this, 12));
        int linespace = prefs.getInt("reader_settings_linespace", 10);

        reader.setPaddingX(prefs.getInt("reader_settings_marginspace", 20));
        reader.setLetterSpacing(prefs.getInt("reader_settings_textspace", 1));
        reader.blankLines = prefs.getInt("reader_settings_paragraphspace", 1);
        followSystemBrightness = prefs.getBoolean("reader_settings_brightness_follow_system", true);

        // The check's result becomes the permission flag for later brightness changes.
        hasWriteSettingsPermission = PermissionHelper.checkPermission(this, REQ_BRIGHTNESS);

        typefacePath = prefs.getString("reader_settings_typeface", null);

        reader.setTextColor(textColor);
        reader.setTextSize(textSize);
        reader.setBackgroundColor(backgroundColor);
        reader.setLineSpacing(linespace);

        // Turn mode comes from loadPreferences; read_mode 1 is the scroll mode that onTouch
        // handles separately.
        reader.turnMode = this.pageTurnMode;
        reader.pageMode = prefs.getInt("read_mode", 0);
    }

    // 初始化阅读页(仅设定初始状态)
    private void initReader() {
        // Created here, on the main thread, so its messages run there.
        handler = new ReaderHandler(this);
        context = this;

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        lastTouchTime = System.currentTimeMillis();
        keepScreenOn = true;

        // 屏幕尺寸
        screenWidth = DisplayUtils.getScreenWidth(this);
        screenHeight = DisplayUtils.getScreenHeight(this);

        // One sixth of the width; the centre-zone tests build on it.
        zoneSize = screenWidth / 6;

        resolver = getContentResolver();

        progressReady = true;
        hasNavigationBar = DisplayUtils.hasNavigationBar(this);

        // 页面底部图
        pageBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_4444);

        // 夜间模式时，直接按默认值设定
        // 否则根据上次保存的进行设置
        if (nightMode) {
            // Night mode ignores saved colours and uses fixed ones; brightness still comes from
            // the saved night value.
            textColor = Color.parseColor("#A5A5A5");
            backgroundColor = ContextCompat.getColor(this, R.color.au);
            brightness = prefs.getInt("reader_settings_brightness_night", 40);
        } else {
            textColor = prefs.getInt("reader_settings_textcolor", ReaderColors.defaultTextColor);
            backgroundColor = prefs.getInt("reader_settings_bgcolor", ReaderColors.defaultBackgroundColor);
            // Day brightness defaults to the current system brightness.
            brightness = prefs.getInt("reader_settings_brightness_day", BrightnessHelper.getSystemBrightness(this));

        }

        // Behaviour flags load before applyReaderSettings copies pageTurnMode into the reader.
        loadPreferences();

        // An engine is started early to test Chinese support; missing or unsupported data clears
        // ttsAvailable and switches the engine to English.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.CHINA);
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        // 语言数据丢失或不支持
                        DebugLog.warn("lanageTag", "not use");
                        ttsAvailable = false;
                        tts.setLanguage(Locale.ENGLISH);
                    }
                }
            }
        });
    }

    /**
     * 加载一些参数设置
     */
    private void loadPreferences() {
        // Also rerun when the settings screen returns.
        shakeMenuEnabled = prefs.getBoolean("shake_open_menu", false);
        voiceKeyEnabled = prefs.getBoolean("voicekey_read", false);
        pageAnimEnabled = prefs.getBoolean("page_anim_switch", true);
        pageTurnMode = prefs.getInt("page_way", 0);
    }

    /**
     * 停止朗读
     */
    private void stopSpeech() {
        // Acts only while speaking; the engine is released and set to null, so the next read-aloud
        // creates a new one.
        if (tts != null && tts.isSpeaking()) {
            tts.shutdown();
            tts.stop();
            tts = null;
        }
    }

    private void saveAndExit() {
        // The result carries the book back with progress rounded to two decimals, HALF_DOWN, and
        // the read position; without a book only finish runs.
        if (book != null) {
            BigDecimal bd = new BigDecimal(reader.getProgress());
            book.setProgress(bd.setScale(2, RoundingMode.HALF_DOWN).doubleValue());
            book.setReadPosition(reader.getReadPosition());

            Intent intent = new Intent();
            intent.putExtra("txt_info", book);

            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }
    // --------------------------------------------------------------------------------------------

    /**
     * 向前翻页：截取当前页并绘制上一页
     */
    private void pageBackward() {
        // Unless the reader is at position 0 or an overlay exists, the current page is copied, the
        // reader redraws backward underneath, and the copy is placed over it in a new layout
        // tagged 2. Later calls only move the existing overlay.
        DebugLog.debug(TAG, "pageBackward");
        System.gc();
        if (reader.getReadPosition() != 0L && snapshotBitmap == null) {
            snapshotBitmap = Bitmap.createBitmap(pageBitmap);
            reader.redrawBackward();
            pageSnapshotLayout = new LinearLayout(this);
            ImageView snapshotView = new ImageView(context);
            // Without a background image renderPage draws the page background under the copied
            // text; with one, the image becomes the overlay's background.
            if (backgroundDrawable == null) {
                snapshotView.setImageBitmap(renderPage(snapshotBitmap));
            } else {
                snapshotView.setImageBitmap(snapshotBitmap);
                if (Build.VERSION.SDK_INT >= 16) {
                    snapshotView.setBackground(backgroundDrawable);
                } else {
                    snapshotView.setBackgroundDrawable(backgroundDrawable);
                }
            }
            pageSnapshotLayout.setOrientation(LinearLayout.HORIZONTAL);
            pageSnapshotLayout.addView(snapshotView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            pageSnapshotLayout.setTag(2);
            pageContainer.addView(pageSnapshotLayout, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (pageSnapshotLayout != null) {
            // The overlay follows the horizontal drag distance.
            pageSnapshotLayout.setX(moveX - downX);
        }
    }

    /**
     * 向后翻页：截取当前页并绘制下一页
     */
    private void pageForward() {
        // Same as pageBackward but forward and tagged 1; it has no position check of its own.
        DebugLog.debug(TAG, "pageForward");
        System.gc();
        if (snapshotBitmap == null) {
            snapshotBitmap = Bitmap.createBitmap(pageBitmap);
            reader.redraw();
            pageSnapshotLayout = new LinearLayout(this);
            ImageView snapshotView = new ImageView(context);
            if (backgroundDrawable == null) {
                snapshotView.setImageBitmap(renderPage(snapshotBitmap));
            } else {
                snapshotView.setImageBitmap(snapshotBitmap);
                if (Build.VERSION.SDK_INT >= 16) {
                    snapshotView.setBackground(backgroundDrawable);
                } else {
                    snapshotView.setBackgroundDrawable(backgroundDrawable);
                }
            }
            pageSnapshotLayout.setOrientation(LinearLayout.HORIZONTAL);
            pageSnapshotLayout.addView(snapshotView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            pageSnapshotLayout.setTag(1);
            pageContainer.addView(pageSnapshotLayout, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (pageSnapshotLayout != null) {
            pageSnapshotLayout.setX(moveX - downX);
        }
    }

    /**
     * 结束翻页：按设置播放滑出动画或直接移除截图
     */
    private void finishPageTurn() {
        // Stops speech and hides the label before the overlay goes.
        stopSpeech();
        if (progressText.getVisibility() == View.VISIBLE) {
            progressText.setVisibility(View.GONE);
        }
        // Without animation the overlay is just removed, leaving the page redrawn underneath.
        if (!pageAnimEnabled) {
            clearPageSnapshot();
        } else {
            // Tag 1 slides the overlay off to the left and tag 2 to the right, over 200 ms;
            // pageTurnReady stays false until the animation ends and the overlay is cleared.
            int direction = (Integer) pageSnapshotLayout.getTag();
            TranslateAnimation animation;
            if (direction == 1) {
                animation = new TranslateAnimation(0.0f, -screenWidth, 0.0f, 0.0f);
                animation.setDuration(200L);
            } else if (direction == 2) {
                animation = new TranslateAnimation(0.0f, screenWidth, 0.0f, 0.0f);
                animation.setDuration(200L);
            } else {
                animation = null;
            }
            if (animation != null) {
                pageTurnReady = false;
                pageSnapshotLayout.startAnimation(animation);
                animation.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        clearPageSnapshot();
                        pageTurnReady = true;
                    }
                });
            } else {
                int tag = (Integer) pageSnapshotLayout.getTag();
                if (tag == 1) {
                    reader.redrawBackward();
                } else if (tag == 2) {
                    reader.redraw();
                }
                clearPageSnapshot();
            }
        }
    }

    private void clearPageSnapshot() {
        // Drops the copied bitmap and detaches the overlay so a new turn can start.
        snapshotBitmap = null;
        if (pageSnapshotLayout != null) {
            pageContainer.removeView(pageSnapshotLayout);
            pageSnapshotLayout.removeAllViews();
            pageSnapshotLayout = null;
        }
    }

    /**
     * 展示目录、书签面板
     */
    private void showChapterPanel() {
        // The panel slides in from 400 px left over 200 ms. On first use the lists are loaded and
        // chapters are shown if present, else bookmarks; the entry containing the read position is
        // highlighted and the menu closes.
        TranslateAnimation animation = new TranslateAnimation(-400.0f, 0.0f, 0.0f, 0.0f);
        animation.setDuration(200L);
        if (chapterAdapter == null) {
            loadChaptersAndMarks();
            if (reader.chapters == null && reader.bookmarks == null) {
                Toast.makeText(this, R.string.bu, Toast.LENGTH_LONG).show();
            } else {
                chapterList.setLayoutManager(new LinearLayoutManager(this));
                chapterList.setAdapter(chapterAdapter = new ChapterAdapter(reader.chapters == null ? marks : chapters,
                        reader.chapters != null ? 0 : 1));
                chapterPanel.startAnimation(animation);
                chapterPanel.setVisibility(View.VISIBLE);
                chapterAdapter.scrollToPosition(reader.getReadPosition());
                menuPopup.dismiss();
            }
        } else if (chapterAdapter.items.size() == 0) {
            // An existing but empty list shows a message instead of the panel.
            Toast.makeText(this, R.string.bu, Toast.LENGTH_LONG).show();
        } else {
            chapterPanel.startAnimation(animation);
            chapterPanel.setVisibility(View.VISIBLE);
            chapterAdapter.scrollToPosition(reader.getReadPosition());
            menuPopup.dismiss();
        }
    }

    /**
     * 从数据库读取目录与书签
     */
    private void loadChaptersAndMarks() {
        // Records are separated by ~~~~~~ and fields by %%%%%%, so A%%%%%%0~~~~~~B%%%%%%5120
        // yields [A, 0] and [B, 5120]; empty records are skipped. Each call builds a new adapter.
        Cursor cursor = resolver.query(TxtReaderContentProvider.BookUris.CONTENT_URI,
                new String[]{"book_chapters", "book_marks"},
                "book_path = ? ", new String[]{book.getPath()}, null);
        String chaptersStr = "";
        String marksStr = "";
        if (cursor != null) {
            if (cursor.moveToNext()) {
                chaptersStr = cursor.getString(0);
                marksStr = cursor.getString(1);
            }
            cursor.close();
            if (!TextUtils.isEmpty(chaptersStr)) {
                chapters = new ArrayList<>();
                for (String item : chaptersStr.split("~~~~~~")) {
                    if (!item.equals("")) {
                        chapters.add(item.split("%%%%%%"));
                    }
                }
                chapterList.setLayoutManager(new LinearLayoutManager(this));
                chapterList.setAdapter(chapterAdapter = new ChapterAdapter(chapters, 0));
                reader.chapters = chapters;
            } else {
                // No stored chapters hides the chapter tab, and below, no bookmarks hides the
                // bookmark tab.
                chapterTab.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(marksStr)) {
                marks = new ArrayList<>();
                for (String item : marksStr.split("~~~~~~")) {
                    if (!item.equals("")) {
                        marks.add(item.split("%%%%%%"));
                    }
                }
                reader.bookmarks = marks;
                // Bookmarks become the adapter's list only when there are no chapters.
                if (TextUtils.isEmpty(chaptersStr)) {
                    chapterList.setLayoutManager(new LinearLayoutManager(this));
                    chapterList.setAdapter(chapterAdapter = new ChapterAdapter(marks, 1));
                }
            } else {
                markTab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 延迟3秒隐藏阅读设置时的文本显示
     */
    private void hideProgressDelayed() {
        scheduleHideAfter(3000);
    }

    /**
     * 在没有背景图片时，为翻页截图绘制背景
     */
    private Bitmap renderPage(Bitmap bitmap) {
        // Used only when there is no background image. It draws the page background onto a mutable
        // copy and leaves the input bitmap as it is.
        Bitmap result = bitmap.copy(bitmap.getConfig(), true);
        Canvas canvas = new Canvas(result);
        reader.drawBackground(canvas, bitmap.getWidth(), bitmap.getHeight());
        return result;
    }

    private void scheduleHideAfter(long delay) {
        // A newer call replaces the pending hide, so the text stays for the full delay.
        if (hideTimer != null) hideTimer.cancel();
        // Drops a hide already posted by an earlier timer so it cannot cut this one short.
        handler.removeMessages(1);
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread posts message 1; ReaderHandler hides the label on the main
                // thread and cancels the timer.
                handler.sendEmptyMessage(1);
            }
        }, delay);
    }

    /**
     * 高亮选中的设置标签
     */
    private void highlightPanelTab(View tab) {
        // Raises the suppress flag so the caller's next setProgress only moves the bar. The loop
        // starts at child 1, leaving child 0 of the tab bar as it is.
        suppressProgressUpdate = true;
        for (int i = 1; i < menuPopup.tabBar.getChildCount(); i++) {
            View child = menuPopup.tabBar.getChildAt(i);
            if (child.getId() == tab.getId()) {
                child.setBackgroundResource(R.drawable.bx);
            } else if (Build.VERSION.SDK_INT >= 16) {
                child.setBackground(null);
            } else {
                child.setBackgroundDrawable(null);
            }
        }
    }

    /**
     * 加载背景图片，路径无效时清除背景
     */
    private void loadBackground(String path) {
        // An empty or missing path clears the image. A loaded image is tinted in night mode and
        // makes the status bar translucent; reader.transparentBg follows whether an image is set.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            backgroundDrawable = Drawable.createFromPath(path);
            if (nightMode) {
                backgroundDrawable.setColorFilter(ContextCompat.getColor(this, R.color.au),
                        PorterDuff.Mode.MULTIPLY);
            }
            StatusBarHelper.setTranslucent(this);
        } else {
            backgroundDrawable = null;
        }
        if (backgroundView != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                backgroundView.setBackground(backgroundDrawable);
            } else {
                backgroundView.setBackgroundDrawable(backgroundDrawable);
            }
        }
        if (reader != null) {
            reader.transparentBg = backgroundDrawable != null;
        }
    }

    /**
     * 处理滑动中的翻页操作
     * 区分为了翻页动画操作与非动画操作
     */
    private void handleSwipeMove() {

        // 无翻页截图
        if (pageSnapshotLayout == null) {

            // 向后移动
            if (moveX - downX < -DisplayUtils.dpToPx(this, 1)
                    && !reader.isAtEnd()) {

                // With no overlay, a leftward drag over 1 dp starts a forward turn unless the book
                // is at its end, and a rightward drag over 1 dp starts a backward one.
                pageForward();
            } else {

                // 向前移动
                if (moveX - downX > DisplayUtils.dpToPx(this, 1)) {
                    pageBackward();
                }
            }
        } else {

            // With an overlay, dragging more than 0.3 dp the other way cancels: the opposite
            // redraw restores the page, the overlay goes and pageTurnReady stays false until the
            // lift. Otherwise the overlay follows the finger.
            int direction = (Integer) pageSnapshotLayout.getTag();
            if (direction == 1) {

                // 反向滑动则取消向后翻页
                if (moveX - downX > DisplayUtils.dpToPx(this, 0.3f)) {

                    reader.redrawBackward();
                    clearPageSnapshot();
                    pageTurnReady = false;
                } else {

                    pageForward();
                }
            } else if (direction == 2) {

                // 反向滑动则取消向前翻页
                if (moveX - downX < -DisplayUtils.dpToPx(this, 0.3f)) {
                    reader.redraw();
                    clearPageSnapshot();
                    pageTurnReady = false;
                } else {

                    pageBackward();
                }
            }
        }
    }

    /**
     * 调节手机的屏幕亮度
     */
    private void adjustBrightness() {
        // 如果是用系统亮度，则不调节
        if (!followSystemBrightness) {

            if (hasWriteSettingsPermission) {
                // Every 5 px of vertical drag changes brightness by 1, downward raising it: start
                // 100, drag down 250 px gives 150. The result is clamped to 0..255.
                brightness = (int) (startBrightness + (moveY - downY) / 5);

                if (brightness > 255) {
                    brightness = 255;
                } else if (brightness < 0) {
                    brightness = 0;
                }

                BrightnessHelper.setBrightness(this, brightness);

                if (progressText.getVisibility() == View.GONE) {
                    progressText.setVisibility(View.VISIBLE);
                }

                progressText.setText(brightness + "");
                hideProgressDelayed();
                resetFollowSystem();

            } else {
                // Without permission the check is called instead; in follow-system mode nothing
                // happens.
                PermissionHelper.checkPermission(this, REQ_BRIGHTNESS);
            }
        }
    }

    /**
     * 取消跟随系统亮度，并重置图标状态
     */
    private void resetFollowSystem() {
        // Acts only while following the system: the flag clears and the button loses its
        // highlight.
        if (followSystemBrightness) {
            followSystemBrightness = false;
            if (Build.VERSION.SDK_INT >= 16) {
                menuPopup.brightnessButton.setBackground(null);
            } else {
                menuPopup.brightnessButton.setBackgroundDrawable(null);
            }
        }
    }

    private void showMenu() {
        // Shows the popup at the bottom, leaves fullscreen when enabled and paints the system bars
        // #2b2b2b when a navigation bar exists; onDismiss restores immersive mode and fullscreen.
        if (!menuPopup.isShowing()) {
            immersive = false;
            DisplayUtils.hideSystemUi(this);
            menuPopup.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

            if (prefs.getBoolean("full_page_switch", true)) {
                exitFullScreen();
            }

            // 是否有底部导航栏
            if (hasNavigationBar) {
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setNavigationBarColor(Color.parseColor("#2b2b2b"));
                }

                StatusBarHelper.setStatusBarColor(this, Color.parseColor("#2b2b2b"));
            }
        }
    }

    /**
     * 判断当前是否为中央区域的垂直滑动
     */
    private boolean isVerticalSwipe() {
        // 手指按下的位置在中间区域
        // 水平位移不足 1dp
        // 竖直位移超过 0.5dp
        return downX > (screenWidth / 2) - zoneSize
                && downX < (screenWidth / 2) + zoneSize
                && downY < (screenHeight / 2) + zoneSize * 2
                && downY > (screenHeight / 2) - zoneSize * 2
                && Math.abs(downX - moveX) < DisplayUtils
                .dpToPx(this, 1)
                && Math.abs(moveY - downY) > DisplayUtils
                .dpToPx(this, 0.5f);
    }

    /**
     * Same centre zone as isVerticalSwipe, with vertical drift under 10 dp and horizontal travel
     * over 2 dp.
     */
    private boolean isHorizontalSwipe() {
        return downX > (screenWidth / 2) - zoneSize
                && downX < (screenWidth / 2) + zoneSize
                && downY < (screenHeight / 2) + zoneSize * 2
                && downY > (screenHeight / 2) - zoneSize * 2
                && Math.abs(moveY - downY) < DisplayUtils
                .dpToPx(this, 10)
                && Math.abs(moveX - downX) > DisplayUtils
                .dpToPx(this, 2);
    }

    /**
     * Tests only the press point: within zoneSize of the centre horizontally and twice that
     * vertically.
     */
    private boolean isCenterTap() {
        return downX > (screenWidth / 2) - zoneSize
                && downX < (screenWidth / 2) + zoneSize
                && downY < (screenHeight / 2) + zoneSize * 2
                && downY > (screenHeight / 2) - zoneSize * 2;
    }

    /**
     * 若手指在两个方向上的移动都不到 3dp，则认为是点击处于原地
     */
    private boolean isTapInPlace(MotionEvent event) {
        return Math.abs(event.getX() - downX) < DisplayUtils.dpToPx(this, 3)
                && Math.abs(event.getY() - downY) < DisplayUtils.dpToPx(this, 3);
    }

    /**
     * 退出全屏，显示状态栏
     */
    private void exitFullScreen() {
        // Clears the fullscreen and no-limits flags; with a plain colour the status bar takes the
        // page colour.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attributes);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (backgroundDrawable == null && Build.VERSION.SDK_INT >= 21) {
            StatusBarHelper.setStatusBarColor(this, backgroundColor);
        }
    }

    /**
     * 取消屏幕常亮
     */
    private void releaseKeepScreenOn() {
        // Clears keep-screen-on and allow-lock-while-screen-on.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(attributes);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }

    // 删除书签
    private void removeMark(int position) {
        // Removes by index from the shared list; callers save it. When the last mark goes and the
        // adapter exists, the tab hides and a bookmark view falls back to chapters.
        marks.remove(position);

        // 书签为空时
        if (marks.size() == 0 && chapterAdapter != null) {

            // 隐藏书签按钮
            markTab.setVisibility(View.GONE);

            // 如果当前是书签面板，且目录不为空
            if (chapterAdapter.listMode == 1 && chapters != null
                    && chapters.size() != 0) {

                // 倒回目录面板
                chapterAdapter.setItems(chapters, 0);
            }
        }
    }

    // 绑定监听器
    private void bindListeners() {
        // Page touches and the menu's dismissal come to this activity; both list tabs share
        // onClick.
        pageContainer.setOnTouchListener(ReadActivity.this);
        menuPopup.setOnDismissListener(ReadActivity.this);

        chapterTab.findViewById(R.id.cy).setOnClickListener(ReadActivity.this);
        markTab.findViewById(R.id.d0).setOnClickListener(ReadActivity.this);
    }

    /**
     * Lists chapters, mode 0, or bookmarks, mode 1, from the activity's shared lists; the entry at
     * currentIndex is drawn at full opacity and the rest at half.
     */
    class ChapterAdapter extends RecyclerView.Adapter {

        private int currentIndex;
        private List<String[]> items;
        private int listMode;

        public ChapterAdapter(List<String[]> items, int listMode) {
            this.items = items;
            this.listMode = listMode;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public ChapterViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return new ChapterViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.ao, parent, false));
        }

        /**
         * Finds the last entry starting at or before the position, assuming ascending starts: with
         * 0, 5120 and 9000, position 7000 gives 1, positions before the first give 0 and past the
         * last give the last. It then scrolls there and rebinds.
         */
        public void scrollToPosition(long position) {
            int index = 0;
            for (int i = 0; i < items.size(); i++) {
                if (i == 0 && position < Long.parseLong(items.get(i)[1])) {
                    index = 0;
                    break;
                } else {
                    if (i == items.size() - 1
                            || (position >= Long.parseLong(items.get(i)[1]) && position < Long.parseLong(items
                            .get(i + 1)[1]))) {
                        index = i;
                        break;
                    }
                }
            }

            currentIndex = index;
            ((LinearLayoutManager) chapterList.getLayoutManager())
                    .scrollToPositionWithOffset(index, 0);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ChapterViewHolder) holder, position);
        }

        public void bindItem(ChapterViewHolder holder, final int position) {

            // Chapters show their title; bookmarks show their text and a percentage and can be
            // deleted by long press.
            if (listMode == 0) {
                holder.titleView.setText(items.get(position)[0]);
            } else {
                // Bookmark entries show how far into the file they lie. Example: position 2500 in
                // a 10000-byte book shows 25.0%. Rounding down, 33.339 shows as 33.33.
                float progress = Long.parseLong(items.get(position)[1]) * 1.0f;
                //如果书的size为0，则直接读文件
                long size = (book.getTotalLength() == 0) ? new File(book.getPath()).length() : book.getTotalLength();
                BigDecimal bd = new BigDecimal(progress / size * 100.0f);
                holder.titleView.setText(items.get(position)[0] + "......\n"
                        + bd.setScale(2, RoundingMode.DOWN).doubleValue() + "%");
                // Long press asks before deleting; removal refreshes the list and saves the marks.
                holder.titleView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setNeutralButton(R.string.av,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                removeMark(position);
                                                notifyDataSetChanged();

                                                // pageMarkIndex is a bookmark index, so the page is
                                                // redrawn only when the removed bookmark is the one
                                                // on screen.
                                                if (position == reader.pageMarkIndex) {
                                                    reader.refreshView();
                                                }

                                                BookStore.saveMarks(context, book.getPath(),
                                                        marks);
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel, null).create().show();
                        return false;
                    }
                });
            }

            // The chosen font file is applied when it exists.
            if (typefacePath != null && new File(typefacePath).exists()) {
                holder.titleView.setTypeface(Typeface.createFromFile(typefacePath));
            }

            // The tag keeps the position string for the click listener.
            holder.titleView.setTag(items.get(position)[1]);
            if (position == currentIndex) {
                holder.titleView.setAlpha(1.0f);
            } else {
                holder.titleView.setAlpha(0.5f);
            }
            holder.titleView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Seeks to the entry; if parsing fails, non-digits are stripped first, so
                    // 12a34 becomes 1234.
                    try {
                        reader.seekToPosition(Long.parseLong((String) v.getTag()));
                    } catch (Exception e) {
                        // 位置中含有非数字字符时，去掉后再跳转
                        String regEx = "[^0-9]";
                        String string = (String) v.getTag();

                        Pattern p = Pattern.compile(regEx);
                        Matcher m = p.matcher(string);

                        reader.seekToPosition(Long.parseLong(m.replaceAll("")));
                    }

                    // Mirrors the new progress without another seek and highlights the clicked
                    // entry.
                    suppressProgressUpdate = true;
                    menuPopup.seekBar.setProgress((int) reader.getProgress());

                    currentIndex = position;
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Swaps list and mode without notifying; the tab clicks notify the adapter themselves.
         */
        public void setItems(List<String[]> items, int mode) {
            this.items = items;
            this.listMode = mode;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        class ChapterViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;

            public ChapterViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.en);
                // Fixed 17 sp text with 3 dp side padding.
                titleView.setTextSize(17.0f);
                titleView.setPadding(DisplayUtils.dpToPx(context, 3), 0,
                        DisplayUtils.dpToPx(context, 3), 0);
                titleView.setGravity(Gravity.START);
            }
        }
    }

    /**
     * Keeps the clock and battery on the page current: a battery change passes its level extra to
     * the reader, and both actions redraw once page lines exist; time ticks arrive each minute.
     */
    class TimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (reader != null) {
                // 电池量
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    int level = intent.getIntExtra("level", 0);
                    reader.setBatteryLevel(level);

                    if (reader.lines != null)
                        reader.refreshView();
                } else {

                    // 时间变化
                    if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                        if (reader.lines != null)
                            reader.refreshView();
                    }
                }
            }
        }
    }

    /**
     * Static with a weak reference so queued messages do not hold the activity. Message 1 hides
     * the label, 2 releases keep-screen-on and shows a Snackbar, 3 releases it quietly, and 4
     * continues read-aloud.
     */
    private static class ReaderHandler extends Handler {

        private final WeakReference<ReadActivity> activityRef;

        public ReaderHandler(ReadActivity activity) {
            activityRef = new WeakReference<ReadActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ReadActivity activity = activityRef.get();

            if (msg.what == 1) {

                // 隐藏进度
                activity.progressText.setVisibility(View.GONE);
                activity.hideTimer.cancel();
            } else if (msg.what == 2) {

                activity.releaseKeepScreenOn();

                Snackbar.make(
                        activity.getWindow().getDecorView(),
                        R.string.cy,
                        Snackbar.LENGTH_LONG).show();
            } else if (msg.what == 3) {
                activity.releaseKeepScreenOn();

            } else if (msg.what == 4) { // 一页朗读完毕，翻页后继续朗读

                // Turns the page the way a tap does, overlay then finish, then reads the new
                // page's lines; finishPageTurn calls stopSpeech, which can leave the engine null,
                // hence the null check below.
                activity.pageForward();
                activity.finishPageTurn();

                String text = "";
                for (int i = 0; i < activity.reader.lines.size(); i++) {
                    text += activity.reader.lines.get(i);
                }

                HashMap<String, String> speechParams = new HashMap<String, String>();
                speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
                if (activity.tts == null) {
                    activity.tts = new TextToSpeech(activity, null);
                }

                activity.tts.speak(text, TextToSpeech.QUEUE_FLUSH, speechParams);
            }
        }
    }
}
