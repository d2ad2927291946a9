/*
 * Shows a shelf of text books read from a content provider, and keeps a second table of every .txt
 * file found on the device's storage roots. onCreate picks the theme, requests storage permission
 * and starts background threads: one drops book-table rows whose files are gone, the other scans
 * each storage root. Scanning runs scanAllBooks, then scanFiles recursively through the filter
 * from createTxtFileFilter, then saveBookRecord, which queues inserts in pendingOperations and
 * flushes them in batches of 400 and once at the end. The shelf itself is loaded by loadBookList
 * into bookItems, which BookAdapter reads directly, so every change to that list is followed by an
 * adapter notify on the UI thread. Child activities return through onActivityResult with request
 * codes 1 to 4, and each code either reloads, patches the list or swaps the cover picture; the
 * cover is first drawn in onWindowFocusChanged, once the app bar has a height.
 */
package com.example.txtreader;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable;
import com.example.txtreader.model.TxtReaderContentProvider.BookUris;
import com.example.txtreader.ui.LoadingDialog;
import com.example.txtreader.ui.RecyclerItemClickListener;
import com.example.txtreader.ui.StatusBarHelper;
import com.example.txtreader.util.BookStore;
import com.example.txtreader.util.ClipboardHelper;
import com.example.txtreader.util.DebugLog;
import com.example.txtreader.util.DisplayUtils;
import com.example.txtreader.util.ImagePathHelper;
import com.example.txtreader.util.PermissionHelper;
import com.example.txtreader.util.StorageUtils;
import com.example.txtreader.util.ThemeHelper;

import java.io.File;
import java.io.FileFilter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implements the listener interfaces itself, so setupListeners can register this one object on the
 * cover image, search field, buttons, drawer layout and app bar.
 */
public class MainActivity extends BoboboAy implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener
{
    /**
     * Set to this in onCreate; the anonymous listeners and dialogs use it where MainActivity.this
     * would otherwise be needed.
     */
    private Context context;
    private SharedPreferences prefs;
    private RecyclerView bookList;
    private EditText searchField;
    private FloatingActionButton addFab;
    private ImageButton menuButton;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    /**
     * Read once in onCreate; findViews uses it to size the drawer header and loadCoverImage uses
     * it to work out the crop width.
     */
    private int screenWidth;
    /**
     * Bitmap this activity owns; callers take it off coverImage and recycle it before
     * loadCoverImage puts a new one here.
     */
    private Bitmap coverBitmap;
    private ImageView coverImage;
    private AppBarLayout appBar;
    // 启动时请求存储权限的请求码
    private final int storagePermissionRequest = 100;
    /**
     * True below API 23 without asking; otherwise it takes the result of
     * requestPermissionsIfNeeded, and onRequestPermissionsResult sets it once a grant arrives.
     */
    private boolean hasStoragePermission = false;
    // 添加新书时请求存储权限的请求码
    private final int importPermissionRequest = 101;
    // 此进程是否正在扫描添加新书
    private boolean isScanning = false;

    private TextView clearButton;
    private BookAdapter bookAdapter;
    /**
     * Same list instance the adapter reads from; loadBookList clears and refills it rather than
     * replacing it.
     */
    private List<BookInfo> bookItems;
    private Vibrator vibrator;//震动器，震动提示用
    private Toolbar toolbar;

    private String versionName; // 应用版本名称
    private String picturePath; // 主页顶部图片路径
    private float downX, downY;
    private float lastX, lastY; // 拖动顶部文字输入框用的变量
    private ContentResolver contentResolver;
    /**
     * True only on the launch that finds no if_first_time_open flag; scanFiles then inserts every
     * match without first asking whether its path is already stored.
     */
    private boolean firstRun = false;
    private int selectedIndex; // 打开的书籍在列表中的位置（打开时已移到列表首位）
    private boolean nightMode;
    /**
     * Insert buffer for one scan; scanAllBooks creates it, so saveBookRecord must not be reached
     * before scanAllBooks has run.
     */
    private ArrayList<ContentProviderOperation> pendingOperations;
    /**
     * Set after the first cover load in onWindowFocusChanged; it stops the load being repeated and
     * lets loadCoverImage warn only about pictures loaded later.
     */
    private boolean coverInitialized = false; // 防止重复初始化顶部图片
    /**
     * Turns one .txt file into a book-table row and queues it; rows reach the provider only when
     * the buffer reaches 400 entries or when scanAllBooks does its final flush.
     */
    private void saveBookRecord(File file, String root)
    {
        String name = file.getName();
        // Dropping the last four characters removes the ".txt" ending, which scanFiles guarantees
        // before calling here.
        BookInfo info = new BookInfo(name.substring(0, name.length() - 4),// 去掉后缀
                file.getAbsolutePath(),
                file.length(),
                new SimpleDateFormat(getString(R.string.at), Locale.getDefault()).format(file.lastModified()),
                "");
        info.setSdRoot(root);
        // Parent path relative to the storage root with the leading slash removed: root
        // "/storage/emulated/0" and parent "/storage/emulated/0/Books/New" give "/Books/New" and
        // then "Books/New"; a file sitting directly in the root gives "".
        info.setParentPath(file.getParent().replace(root, "").replaceFirst("/", ""));
        // The first letter is computed from the name without its extension and upper-cased before
        // it is stored in book_name_firstletter.
        String fn = ClipboardHelper.getFirstLetterOf(name.substring(0, name.length() - 4)).toUpperCase();
        info.setFirstLetter(fn);

        ContentValues values = new ContentValues();
        values.put("book_path", info.getPath());
        values.put("book_name", info.getBookName());
        values.put("book_length", info.getTotalLength());
        values.put("book_name_firstletter", info.getFirstLetter());
        values.put("last_modify_time", info.getLastModifyTime());
        values.put("parent_path", info.getParentPath());
        values.put("sd_root", info.getSdRoot());
        ContentProviderOperation insertOps = ContentProviderOperation.newInsert(BookTable.CONTENT_URI).withValues(values).build();
        pendingOperations.add(insertOps);

        DebugLog.info("MainActivity", "add " + file.getPath() + " to allBookList sdroot = "
                + info.getSdRoot() + "  parent_path = " + (info.getParentPath() == null ? "" : info.getParentPath()));
        // Flushing at 400 bounds the buffer during a large scan; the list is cleared whether the
        // batch succeeded or threw, so a failed batch is not tried again.
        if (pendingOperations.size() >= 400)
        {
            try
            {
                contentResolver.applyBatch("com.example.txtreader", pendingOperations);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            catch (OperationApplicationException e)
            {
                e.printStackTrace();
            }
            pendingOperations.clear();
        }
    }

    /**
     * Walks one file or directory tree depth-first. Directories are entered only for children the
     * filter accepts, and a file is recorded only if its lower-cased name ends in .txt and it is
     * not empty.
     */
    private void scanFiles(File file, String root, FileFilter fileFilter)
    {
        if (file != null)
        {

            if (file.isFile())
            {
                if (file.getName().toLowerCase().endsWith(".txt")
                        && file.length() != 0)
                {
                    // On the first run the book table is taken to hold nothing yet, so the
                    // per-file query is skipped; on later runs a path already stored is left
                    // alone, which keeps rescans from adding duplicates.
                    if (firstRun)
                        saveBookRecord(file, root);
                    else
                    {
                        Cursor cursor = contentResolver.query(BookTable.CONTENT_URI, null,
                                "book_path = ? ", new String[]{file.getPath()}, null);
                        // No cursor, or a cursor with no row, means the path is unknown and is
                        // queued for insert.
                        if (cursor == null || !cursor.moveToNext())
                            saveBookRecord(file, root);
                        if (cursor != null)
                            cursor.close();
                    }
                }
            }
            else if (file.isDirectory())
            {
                // listFiles returns null when the directory cannot be read; such a directory, like
                // an empty one, simply ends this branch.
                File[] files = file.listFiles(fileFilter);
                if (files != null && files.length != 0)
                {
                    for (File child : files)
                    {
                        scanFiles(child, root, fileFilter);
                    }

                }
            }

        }
    }

    /**
     * Long-press menu for the book at position. The radio choice starts at the last one saved, and
     * pressing the other button applies one of three actions: take the book off the shelf, clear
     * the whole shelf, or delete the file from storage.
     */
    private void showBookMenu(final int position)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.a5, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        final RadioGroup radioGroup = view.findViewById(R.id.d5);
        // Stored value is a radio-button id; without one saved, the choice that removes a single
        // book is checked.
        radioGroup.check(prefs.getInt("book_item_long_click_option", R.id.d6));

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This button only closes the dialog; the dismiss listener still saves whatever
                // radio button is checked.
                if (v.getId() == R.id.d9)
                {
                    dialog.dismiss();
                }
                else
                {
                    int id = radioGroup.getCheckedRadioButtonId();
                    if (id == R.id.d6)
                    {
                        // 从书架移除
                        BookInfo info = bookItems.get(position);
                        // The list entry is removed and notified before the provider calls, so the
                        // row animates out at once; position is the one captured when the dialog
                        // opened.
                        bookItems.remove(position);
                        bookAdapter.notifyItemRemoved(position);
                        // The shelf row is deleted, but the book-table row stays with if_opened
                        // set to 0, so the file is still known to later scans and is not inserted
                        // again.
                        contentResolver.delete(BookUris.CONTENT_URI, "book_path =? ",
                                new String[]{info.getPath()});
                        ContentValues values = new ContentValues();
                        values.put("if_opened", 0);
                        contentResolver.update(BookTable.CONTENT_URI, values, "book_path =? ",
                                new String[]{info.getPath()});
                    }
                    else if (id == R.id.d8)
                    {
                        // The menu is closed first because this branch ends with return and skips
                        // the shared dismiss at the end.
                        dialog.dismiss();
                        final LoadingDialog loadingDialog = new LoadingDialog(MainActivity.this, R.style.fs);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.show();
                        // 清空书架
                        contentResolver.delete(BookUris.CONTENT_URI, " 1=1 ", null);
                        // 不删除BookTable列表内容，只将if_opened值重置为0
                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        // The update batch is built from bookItems, so it has to be assembled
                        // before the list is cleared two steps below.
                        for (BookInfo bookInfo : bookItems)
                        {
                            ContentProviderOperation op = ContentProviderOperation.newUpdate(BookTable.CONTENT_URI)
                                    .withSelection("book_path =? ", new String[]{bookInfo.getPath()})
                                    .withValue("if_opened", 0).build();
                            operations.add(op);
                        }
                        // The list follows the shelf table, even if the reset below fails.
                        bookItems.clear();
                        bookAdapter.notifyDataSetChanged();
                        try
                        {
                            // The batch runs on the UI thread, with the loading dialog shown
                            // before it starts and dismissed after it ends, whatever the outcome.
                            contentResolver.applyBatch("com.example.txtreader", operations);
                            Toast.makeText(context, R.string.b3, Toast.LENGTH_SHORT).show();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        loadingDialog.dismiss();
                        return;
                    }
                    else if (id == R.id.d7)
                    {
                        // 从存储卡删除
                        BookInfo info = bookItems.get(position);
                        // List and shelf entry are removed before the file is touched, so they
                        // disappear even when File.delete fails; the toast only reports which of
                        // the two happened.
                        bookItems.remove(position);
                        bookAdapter.notifyItemRemoved(position);
                        contentResolver.delete(BookUris.CONTENT_URI, "book_path =? ",
                                new String[]{info.getPath()});
                        File file = new File(info.getPath());
                        if (file.delete())
                        {
                            Toast.makeText(context, R.string.b2, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(context, R.string.b0, Toast.LENGTH_SHORT).show();
                        }
                        // 在everybook列表中删除
                        contentResolver.delete(BookTable.CONTENT_URI,
                                "book_path =? ",
                                new String[]{info.getPath()});
                    }
                    dialog.dismiss();
                }
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // The checked id is written with commit, synchronously, and is reused by the next
                // showBookMenu call as the starting choice.
                prefs.edit().putInt("book_item_long_click_option", radioGroup.getCheckedRadioButtonId()).commit();
            }
        });
        view.findViewById(R.id.d_).setOnClickListener(listener);
        view.findViewById(R.id.d9).setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Deletes each book-table row whose stored path no longer exists. onCreate runs it on a
     * background thread, at most once an hour and never on the first run or on a recreate.
     */
    private void removeMissingBooks()
    {
        Cursor cursor = contentResolver.query(BookTable.CONTENT_URI,
                new String[]{"book_path"}, null, null, null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // Column 0 is book_path, the only column asked for; the count check guards the
                // getString call.
                if (cursor.getColumnCount() >= 1)
                {
                    String path = cursor.getString(0);
                    // Each missing path gets its own delete by path while the cursor is still
                    // open.
                    if (!new File(path).exists())
                    {
                        // 文件已经不存在，此文件对应书目的数据应从数据库里移除
                        if (contentResolver.delete(BookTable.CONTENT_URI,
                                "book_path = ? ",
                                new String[]{path}) != -1)
                        {
                            // 上述已经成功删除了这些信息
                            DebugLog.info("MainActivity", "delete inexistent book " + path);
                        }
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Full storage scan run off the UI thread; it fills the book table but does not touch
     * bookItems or the shelf table.
     */
    private void scanAllBooks()
    {
        if (!StorageUtils.isStorageAvailable())
        {
            // The toast is posted to the UI thread because this method runs on a worker thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(context, R.string.bw, Toast.LENGTH_LONG).show();
                }
            });
            // Without readable storage there is nothing to show, so the activity closes right
            // after posting the toast.
            finish();
            return;
        }
        // Each scan starts with an empty buffer, so operations from an earlier scan are never
        // applied twice.
        pendingOperations = new ArrayList<>();
        String[] storagePaths = StorageUtils.getStoragePaths(context);
        DebugLog.error("wjl", System.currentTimeMillis() + " start finding txt files");
        FileFilter filter = createTxtFileFilter();
        for (String sd : storagePaths)
        {
            File sdcard = new File(sd);
            if (sdcard.isDirectory())
            {
                // Only storage roots that are directories are entered; each accepted child is
                // scanned with sd as its root, which saveBookRecord uses for sd_root and
                // parent_path.
                File[] children = sdcard.listFiles(filter);
                if (children != null && children.length != 0)
                {
                    for (File file : children)
                    {
                        scanFiles(file, sd, filter);
                    }
                }
                // Cleared after each root that is a directory, which lets showImportDialog start
                // its import activities again.
                isScanning = false;
            }
        }
        try
        {
            // Applies what is left in the buffer, always fewer than 400 operations since
            // saveBookRecord flushes at that size.
            contentResolver.applyBatch("com.example.txtreader", pendingOperations);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        catch (OperationApplicationException e)
        {
            e.printStackTrace();
        }
        DebugLog.info("wjl", System.currentTimeMillis() + " finish finding txt files and stat rank by letter");
    }

    private FileFilter createTxtFileFilter()
    {
        final String[] excludedFolders = context.getResources().getStringArray(R.array.c);
        final String[] excludedFiles = context.getResources().getStringArray(R.array.b);
        // matches() succeeds only when every character falls outside that range, so a name holding
        // even one such character skips the exclusion lists.
        final Pattern p = Pattern.compile("[^\\u4e00-\\u9fa5]+");
        // 过滤机制 -> 除了文件夹、.txt文件以外的文件一概被忽略
        // 以下情况也被忽略
        // 1.文件名称不含汉字，且以排除列表中的词开头或结尾的文本文件
        // 2.文件大小以字节为单位，小于1024的文本文件
        // 3.名称不含汉字，且与排除列表中的名称相同的文件夹
        return new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                String name = file.getName();
                // The name is lower-cased before it is compared, so only lower-case entries in the
                // exclusion arrays can ever match.
                name = name.toLowerCase();
                if (file.isFile())
                {
                    // The 1024-byte floor also covers the non-empty check in scanFiles: a 500-byte
                    // notes.txt is rejected here and never reaches it.
                    if (!name.endsWith(".txt") || file.length() < 1024)
                        return false;
                    // 去掉文件后缀名称
                    name = name.substring(0, name.length() - 4);
                    if (p.matcher(name).matches())
                    {
                        for (String s : excludedFiles)
                        {
                            // Files are excluded by prefix or suffix of the name without .txt;
                            // folders further down are excluded only by exact name.
                            if (name.startsWith(s) || name.endsWith(s))
                                return false;
                        }
                    }
                    return true;
                }
                else if (file.isDirectory())
                {
                    if (p.matcher(name).matches())
                    {
                        for (String s : excludedFolders)
                        {
                            if (TextUtils.equals(name, s))
                                return false;
                        }
                    }
                    return true;
                }
                // Anything that is neither a regular file nor a directory is rejected, so it is
                // never descended into or recorded.
                return false;
            }
        };
    }

    /**
     * Needs findViews to have run first, because setupRecyclerView, called from here, loads the
     * list into bookList.
     */
    private void setupToolbar()
    {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("");
        // 控件初始化
        setupRecyclerView();
        // A null value means the text was never changed from the default, since onDestroy stores
        // null in that case, so the layout's own text stays in place.
        String topText = prefs.getString("main_top_text", null);
        if (topText != null)
            searchField.setText(topText);
        // On API 19 and 20 the view cm stops fitting system windows; those are the releases before
        // 21 that StatusBarHelper.setTranslucent is applied on here.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21)
            findViewById(R.id.cm).setFitsSystemWindows(false);
    }

    /**
     * Registers this activity on its views and wires the drawer menu and list gestures. The
     * night-mode item's title is picked from nightMode, which the theme switch below flips by
     * writing a setting and recreating.
     */
    private void setupListeners()
    {
        coverImage.setOnClickListener(this);
        searchField.setOnFocusChangeListener(this);
        searchField.setOnTouchListener(this);
        addFab.setOnClickListener(this);
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        clearButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        appBar.addOnOffsetChangedListener(this);
        // 夜间模式菜单设置
        if (nightMode)
        {
            navigationView.getMenu().findItem(R.id.fg).setTitle(R.string.au);
        }
        else
        {
            navigationView.getMenu().findItem(R.id.fg).setTitle(R.string.bq);
        }
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                // Returning false at the end means the drawer does not mark the tapped item as
                // selected.
                switch (item.getItemId())
                {
                    case R.id.fc:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                                nightMode ? android.R.style.Theme_Holo_Dialog_NoActionBar :
                                        android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                        builder.setMessage(R.string.z).setPositiveButton(R.string.bg, null).create().show();
                        break;
                    case R.id.fd:
                        DebugLog.debug("MainActivity", "thumb clicked");
                        try
                        {
                            // Opens the app's own page in a store app through an ACTION_VIEW
                            // intent; when no app handles it, the toast in the catch is shown
                            // instead.
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(context, R.string.br, Toast.LENGTH_LONG)
                                    .show();
                        }
                        break;
                    case R.id.fe:
                        DebugLog.debug("MainActivity", "feedback clicked");
                        String emailAddr = getResources().getString(R.string.bp);
                        Toast.makeText(context, R.string.ah, Toast.LENGTH_LONG).show();
                        // The address goes to the clipboard before the mail intent starts, so it
                        // is still available when no mail app can take ACTION_SENDTO.
                        ClipboardHelper.copyToClipboard(emailAddr, context);
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:" + emailAddr));
                            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.b4));
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(context, R.string.br, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.ff:
                        Intent intent = new Intent(context, BookSettingActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.fg:
                         SharedPreferences sharedPreferences = getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
                        // 更改主页窗口时间模式设置
                        int timeMode = !nightMode ? 2 : 1;
                        sharedPreferences.edit()
                                .putInt("time_mode", timeMode)
                                .putInt("last_time_mode_change_date", Calendar.getInstance().get(Calendar.DATE))
                                .commit();
                        recreate(); // 重启加载本页面
                        break;
                }
                return false;
            }
        });
        // Tapping a book opens ReadActivity with request code 2 and moves the book to the top of
        // the list, matching its new last-read order.
        bookList.addOnItemTouchListener(new RecyclerItemClickListener(bookList)
        {
            @Override
            public void onItemClick(RecyclerView.ViewHolder v)
            {
                // 跳转查阅阅读页面
                Intent intent = new Intent(context, ReadActivity.class);
                BookInfo info = bookItems.get(v.getAdapterPosition());
                // 传递BookInfo实例去维护打开页面
                intent.putExtra("txt_info", info);
                startActivityForResult(intent, 2);
                // 更换列表中待展示书籍位置
                bookItems.remove(info);
                bookItems.add(0, info);
                // getAdapterPosition still gives the old index here because no notify has run
                // since the list was reordered, so the move animates from the right row.
                bookAdapter.notifyItemMoved(v.getAdapterPosition(), 0);
                bookList.scrollToPosition(0);
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder v)
            {
                // 50 ms vibration as feedback before the long-press menu opens.
                vibrator.vibrate(50);
                int position = v.getAdapterPosition();
                showBookMenu(position);
            }
        });
    }

    /**
     * Finds the main views and sizes the drawer: its width is three fifths of the screen and the
     * header keeps a 912:570 shape. With screenWidth 1080 the width is 648 and the header height
     * is 648 * 570 / 912 = 405.
     */
    private void findViews()
    {
        toolbar = findViewById(R.id.ce);
        menuButton = toolbar.findViewById(R.id.cq);
        bookList = findViewById(R.id.e_);
        addFab = findViewById(R.id.cr);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addFab.getLayoutParams();
        // The FAB is raised by the navigation-bar height so it sits above that bar.
        params.bottomMargin += DisplayUtils.getNavigationBarHeight(this);
        coverImage = findViewById(R.id.cn);
        View header = LayoutInflater.from(this).inflate(R.layout.am, null);
        int width = (int) (screenWidth * 3.0f / 5);
        int height = (int) (width * 570f / 912);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height);
        header.setLayoutParams(p);
        ((TextView) header.findViewById(R.id.ek)).setText(String.format(getResources().getString(R.string.cw), versionName));
        if (nightMode)
            coverImage.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        navigationView = findViewById(R.id.cs);
        navigationView.getLayoutParams().width = width;
        navigationView.addHeaderView(header);
        searchField = findViewById(R.id.co);
        clearButton = findViewById(R.id.cp);
        appBar = findViewById(R.id.ah);
        drawerLayout = findViewById(R.id.cl);
    }

    /**
     * Reloads the list and attaches a new BookAdapter; onActivityResult calls it again after
     * imports, so each import gets a new adapter.
     */
    private void setupRecyclerView()
    {
        loadBookList();
        bookList.setItemAnimator(new DefaultItemAnimator()
        {
            @Override
            public void onRemoveFinished(RecyclerView.ViewHolder viewHolder)
            {
                // After a removal animation the whole list is rebound, so the positions shown and
                // the positions used by click handlers agree again.
                bookAdapter.notifyDataSetChanged();
                super.onRemoveFinished(viewHolder);
            }
        });
        bookList.setLayoutManager(new LinearLayoutManager(this));
        bookList.setAdapter(bookAdapter = new BookAdapter());
    }

    /**
     * Fills bookItems from the shelf table, newest read first, dropping shelf rows whose file has
     * gone. Finished books (progress 100 or more) are moved after all unfinished ones, and each
     * group keeps its read-time order.
     */
    private void loadBookList()
    {
        if (bookItems == null)
            bookItems = new ArrayList<>();
        else
            bookItems.clear();
        // 从数据库加载书架上的书籍
        Cursor cursor = contentResolver.query(BookUris.CONTENT_URI, BookStore.SHELF_COLUMNS,
                null, null, "last_read_time desc");
        if (cursor != null)
        {
            List<BookInfo> overList = new ArrayList<>();
            while (cursor.moveToNext())
            {
                if (cursor.getColumnCount() >= 2)
                {
                    // 删除打开后文件已经不在的Uris_Book
                    String path = cursor.getString(1);
                    // Column 1 is the book path; a missing file's shelf row is deleted here, so it
                    // also disappears from the list on later loads.
                    if (new File(path).exists())
                    {
                        BookInfo info = BookStore.fromRow(cursor);
                        double progress = info.getProgress();
                        BigDecimal bigDecimal = new BigDecimal(progress);
                        // Progress is rounded to two places for display, so 45.678 becomes 45.68;
                        // the finished test below uses the unrounded value, so 99.996 shows as
                        // 100.0 but stays among unfinished books.
                        info.setProgress(bigDecimal.setScale(2, RoundingMode.HALF_DOWN).doubleValue());
                        if (progress >= 100)
                            overList.add(info);
                        else
                            bookItems.add(info);
                    }
                    else
                    {
                        contentResolver.delete(BookUris.CONTENT_URI, "book_path = ?", new String[]{path});
                    }
                }
            }
            bookItems.addAll(overList);
            overList.clear();
            cursor.close();
        }
    }

    /**
     * Decodes the cover at half size, retries at a quarter size if that returns null, and falls
     * back to the bundled drawable as a background. It then fits the bitmap to the app bar, so the
     * bar must already be laid out, which onWindowFocusChanged ensures.
     */
    private void loadCoverImage()
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        if (picturePath == null)
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.by, options);
        else
            coverBitmap = BitmapFactory.decodeFile(picturePath, options);
        if (coverBitmap == null)
        {
            options.inSampleSize = 4;
            System.gc();
            if (picturePath == null)
                coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.by, options);
            else
                coverBitmap = BitmapFactory.decodeFile(picturePath, options);
        }
        if (coverBitmap == null)
        {
            coverImage.setBackgroundResource(R.drawable.by);
        }
        else
        {
            // getHeight is 0 before layout, which is why this method is first reached from
            // onWindowFocusChanged rather than onCreate.
            int height = appBar.getHeight();
            // When the picture is shorter than the app bar, it is scaled up to the bar height and
            // its centre is cropped to the screen's width-to-height ratio. With screen width 1080,
            // bar height 600 and a 800x400 bitmap: ratio is 1.5, cropWidth = 1080/600*400 = 720,
            // offset = 40, giving 720 wide, which scales to 1080x600.
            if (coverBitmap.getHeight() < height)
            {
                // 图片过小被拉伸，需要更换默认图片
                // 提醒用户此图片已经被拉伸
                if (coverInitialized)
                {
                    // Only pictures chosen after the first load are warned about, and only when
                    // shorter than a third of the bar: with a 600 bar, a 180-high picture warns
                    // and a 250-high one does not.
                    if (coverBitmap.getHeight() < height / 3)
                        Toast.makeText(this, R.string.ca, Toast.LENGTH_SHORT).show();
                }
                float ratio = height * 1.0f / coverBitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.setScale(ratio, ratio);
                // 如果超过一半以上不能显示，均需要裁剪处理
                int cropWidth = (int) (screenWidth * 1.0f / height * coverBitmap.getHeight());
                int width = cropWidth;
                int offset = 0;
                if (cropWidth > coverBitmap.getWidth())
                {
                    width = coverBitmap.getWidth();
                }
                else
                {
                    offset = (coverBitmap.getWidth() - cropWidth) / 2;
                }
                Bitmap tmp = Bitmap.createBitmap(coverBitmap, offset, 0, width, coverBitmap.getHeight(), matrix, true);
                coverBitmap = Bitmap.createBitmap(tmp);
                tmp.recycle();
                coverImage.setImageBitmap(coverBitmap);
            }
            else if (coverBitmap.getHeight() * 1.0f / coverBitmap.getWidth() < height * 1.0f / screenWidth)
            {
                // 超过一半以上不能显示
                int cropWidth = (int) (screenWidth * 1.0f / height * coverBitmap.getHeight());
                int width = cropWidth;
                int offset = 0;
                if (cropWidth > coverBitmap.getWidth())
                {
                    width = coverBitmap.getWidth();
                }
                else
                {
                    offset = (coverBitmap.getWidth() - cropWidth) / 2;
                }
                Bitmap tmp = Bitmap.createBitmap(coverBitmap, offset, 0, width, coverBitmap.getHeight());
                coverBitmap = Bitmap.createBitmap(tmp);
                tmp.recycle();
                coverImage.setImageBitmap(coverBitmap);
            }
            else
            {
                // A bitmap as tall as the bar or taller relative to its width is shown unchanged,
                // with the max width and height set in onWindowFocusChanged limiting its size.
                coverImage.setImageBitmap(coverBitmap);
            }
        }
    }

    /**
     * Asks how to import books. Mode 0 starts SearchTxtActivity with request code 1 and mode 1
     * starts FileSelectActivity with request code 4. Both are refused with a toast while
     * isScanning is true, and the chosen mode is saved on dismiss for the next time.
     */
    private void showImportDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.ay, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        final RadioGroup radioGroup = v.findViewById(R.id.f4);
        int importMode = prefs.getInt("import_mode", 0);
        // Any stored value other than 0 checks the second option, matching how the selection is
        // written back.
        radioGroup.check(importMode == 0 ? R.id.f5 : R.id.f6);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v.getId() == R.id.d9)
                    dialog.dismiss();
                else
                {
                    int selection = radioGroup.getCheckedRadioButtonId() == R.id.f5 ? 0 : 1;
                    if (selection == 0)
                    {
                        if (isScanning)
                            Toast.makeText(context, R.string.w, Toast.LENGTH_LONG).show();
                        else
                        {
                            Intent intent = new Intent(context, SearchTxtActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    }
                    else
                    {
                        // 启动文件选择页面
                        if (isScanning)
                            Toast.makeText(context, R.string.w, Toast.LENGTH_LONG).show();
                        else
                        {
                            Intent intent = new Intent(MainActivity.this, FileSelectActivity.class);
                            try
                            {
                                startActivityForResult(intent, 4);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                DebugLog.error("MainActivity", e.getMessage());
                                Toast.makeText(context, R.string.br, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    dialog.dismiss();
                }
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                int selection = radioGroup.getCheckedRadioButtonId() == R.id.f5 ? 0 : 1;
                // 存储ImportDialog导入方式设置
                prefs.edit().putInt("import_mode", selection).commit();
            }
        });
        v.findViewById(R.id.d_).setOnClickListener(listener);
        v.findViewById(R.id.d9).setOnClickListener(listener);
        dialog.show();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
    {
        // Hides the clear button once verticalOffset goes below minus half the bar height. For a
        // bar 600 high, that is below -300.
        if (verticalOffset < - appBar.getHeight() / 2 && clearButton.getVisibility() == View.VISIBLE)
        {
            clearButton.setVisibility(View.GONE);
            // Clearing focus runs onFocusChange, which hides the soft keyboard.
            searchField.clearFocus();
        }
    }

    /**
     * Routes results by request code: 1 is the txt search, 2 is the reader, 3 is the image picker
     * and 4 is file selection. resultCode is not looked at, so each branch acts on whether data is
     * present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1)
        {
            if (data != null)
            {
                if (data.getBooleanExtra("searchtxt_notify_update", false))
                {
                    // 重新进行Book列表加载和刷新
                    setupRecyclerView();
                    bookAdapter.notifyDataSetChanged();
                }
            }
        }
        else if (requestCode == 2)
        {
            // 更换reader_activity设置之后显示主页也进行更换
            if (nightMode != ThemeHelper.isNightMode(this))
                recreate();
            if (data != null)
            {
                // 用阅读页面返回的书籍信息更新列表
                BookInfo info = (BookInfo) data.getSerializableExtra("txt_info");
                // The returned BookInfo replaces the stored entry; finished books are moved to the
                // end, the same place loadBookList puts them.
                if (info.getProgress() >= 100)
                {
                    bookItems.remove(selectedIndex);
                    bookItems.add(info);
                }
                else
                    bookItems.set(selectedIndex, info);
                bookAdapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == 3)
        {
            if (data != null)
            {
                Uri uri = data.getData();
                // The picked content Uri is turned into a file path, which onDestroy saves so the
                // next launch loads the same cover.
                picturePath = ImagePathHelper.getPathFromUri(this, uri);
                // The old bitmap is taken off the view and recycled before loadCoverImage replaces it.
                coverImage.setImageBitmap(null);
                if (coverBitmap != null && !coverBitmap.isRecycled())
                    coverBitmap.recycle();
                loadCoverImage();
            }
        }
        else if (requestCode == 4 && data != null) {
            setupRecyclerView();
            bookAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles taps on the cover image, the add FAB, the clear button and the menu button, all
     * registered in setupListeners.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.cn:// 更换背景图片
                AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        nightMode? android.R.style.Theme_Holo_Dialog_NoActionBar :
                        android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                builder.setTitle(R.string.ae)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(R.string.af, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                try{
                                    // Request code 3 comes back to onActivityResult, which decodes
                                    // the picked image as the new cover.
                                    startActivityForResult(intent, 3);
                                }
                                catch (ActivityNotFoundException e){
                                    DebugLog.error(this.getClass().getName(), "无程序可以选择图片！");
                                }
                            }
                        }).setNeutralButton(R.string.cg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        coverImage.setImageBitmap(null);
                        // A null path makes loadCoverImage decode the bundled drawable, and
                        // onDestroy saves null so the default cover stays on later launches.
                        picturePath = null;
                        if (coverBitmap != null)
                            coverBitmap.recycle();
                        loadCoverImage();
                    }
                })
                        .show();
                break;
            case R.id.cr:// 添加新书籍
                // Without permission the request uses importPermissionRequest, whose grant runs a
                // full scan before showing the import dialog; on API below 16 nothing happens,
                // since READ_EXTERNAL_STORAGE exists only from API 16.
                if (hasStoragePermission)
                    showImportDialog();
                else
                    if (Build.VERSION.SDK_INT >= 16)
                        PermissionHelper.requestPermissionsIfNeeded(this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                R.string.bz,
                                importPermissionRequest);
                break;
            case R.id.cp:// 清除按钮
                // Clearing focus hides the keyboard through onFocusChange; the button is hidden
                // until the field gains focus again.
                searchField.clearFocus();
                clearButton.setVisibility(View.GONE);
                break;
            case R.id.cq:// 菜单按钮
                if (!drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.openDrawer(navigationView);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the theme before setContentView, since the theme has to be in place before the layout
     * is inflated. Then it starts background work and builds the views in the order findViews,
     * setupListeners, setupToolbar, each depending on the one before.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Saved state is present after a recreate or a configuration change; onSaveInstanceState
        // then stores true, which stops the sweep and the scan from starting again.
        boolean recreate = false;
        if (savedInstanceState != null)
            recreate = savedInstanceState.getBoolean("recreate");

        nightMode = ThemeHelper.isNightMode(this);
        if (nightMode)
            setTheme(R.style.ds); // 夜间模式图标稍有不同
        else
            setTheme(R.style.dq);
        setContentView(R.layout.a1);
        // 设置状态栏样式
        StatusBarHelper.setTranslucent(this);
        context = this;
        screenWidth = DisplayUtils.getScreenWidth(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        PackageManager manager = getPackageManager();
        try
        {
            PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            // Fallback used in the drawer header's version text when the package lookup fails.
            versionName = "1.0";
        }
        contentResolver = getContentResolver();
        // 查询第一次或是近期未监测，开始进行监测
        prefs = getSharedPreferences("main_top_pref", Context.MODE_PRIVATE);
        if (prefs.getBoolean("if_first_time_open", true))
        {
            firstRun = true;
            // Cleared right away with apply, so every later launch takes the non-first-run path
            // even if this scan does not finish.
            prefs.edit().putBoolean("if_first_time_open", false).apply();
        }
        if (Build.VERSION.SDK_INT < 23)
            hasStoragePermission = true;
        else
            hasStoragePermission = PermissionHelper.requestPermissionsIfNeeded(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    R.string.bz, storagePermissionRequest);
        if (!recreate && !firstRun)
        {
            // Elapsed time since the last onCreate; with no stored time the value is the full
            // current time, but the first-run check already stops the sweep in that case.
            long time = System.currentTimeMillis() - prefs.getLong("bookchange_service_start_time", 0);
            // 每隔一小时删除不存在的记录
            if (time > 60 * 60 * 1000 && hasStoragePermission)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeMissingBooks();
                    }
                }).start();
            }
        }
        if (!recreate && hasStoragePermission)
        {
            // Set before the thread starts, so the import dialog refuses to run while the first
            // scan fills the book table.
            if (firstRun)
                isScanning = true;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    scanAllBooks();
                }
            }).start();
        }
        // Rewritten on every onCreate, recreates included, so the hourly sweep is measured from
        // the latest start of this screen.
        prefs.edit().putLong("bookchange_service_start_time", System.currentTimeMillis()).apply();
        findViews();
        setupListeners();
        setupToolbar();
    }

    /**
     * Saves the top text and cover path for the next launch; setupToolbar and onWindowFocusChanged
     * read them back.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Text equal to the default string is stored as null, so setupToolbar leaves the layout's
        // own text in place next time.
        if (!TextUtils.equals(searchField.getText(), getString(R.string.bm)))
            prefs.edit().putString("main_top_text", searchField.getText().toString()).apply();
        else
            prefs.edit().putString("main_top_text", null).apply();
        prefs.edit().putString("main_top_picture_path", picturePath).apply();
    }

    /**
     * Gaining focus shows the clear button; losing focus hides the soft keyboard only while the
     * input method is active.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            if (clearButton.getVisibility() == View.GONE)
                clearButton.setVisibility(View.VISIBLE);
        }
        else
        {
            InputMethodManager imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imManager.isActive())
                imManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    @Override
    public void onGlobalLayout()
    {
        // Difference between the root view and the drawer heights; when it drops below minus a
        // third of the status bar height (for a 75-pixel bar, below -25), the search field loses
        // focus.
        int heightDiff = drawerLayout.getRootView().getHeight() - drawerLayout.getHeight();
        if (heightDiff < -DisplayUtils.getStatusBarHeight(this) / 3)
        {
            searchField.clearFocus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the first grant result is checked, so granting READ_EXTERNAL_STORAGE alone is enough;
     * on denial nothing runs and hasStoragePermission stays false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == storagePermissionRequest && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            hasStoragePermission = true;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    scanAllBooks();
                }
            }).start();
        }
        else if (requestCode == importPermissionRequest && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            hasStoragePermission = true;
            final LoadingDialog loadingDialog = new LoadingDialog(this, R.style.fs);
            // The loading dialog stays up for the whole scan, and the import dialog opens only
            // after the book table has been filled.
            loadingDialog.show();
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    scanAllBooks();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadingDialog.dismiss();
                            showImportDialog();
                        }
                    });
                }
            }).start();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The flag is cleared before reloading, so one outside open triggers exactly one refresh.
        // The list is rebuilt here on the UI thread, which the adapter reads it from, and then
        // notified.
        if (prefs.getBoolean("open_book_outside", false)) {
            prefs.edit().putBoolean("open_book_outside", false).apply();
            // 确保更新了外部打开看到的改动
            loadBookList();
            bookAdapter.notifyDataSetChanged();
            DebugLog.info("MainActivity", "update books as open book outside");
        }
    }

    /**
     * The flag is read back in onCreate so a rebuilt activity starts no new scan or sweep.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("recreate", true);
    }

    /**
     * Drags the search field: each move adds the finger's movement since the last event to its
     * margins, so moving from x 100 to 130 adds 30 to leftMargin. The compound += cuts off the
     * fraction each time. Returning false lets the EditText still handle the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        searchField.clearFocus();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchField.getLayoutParams();
                params.leftMargin += event.getX() - lastX;
                params.topMargin += event.getY() - lastY;
                searchField.setLayoutParams(params);
                lastX = event.getX();
                lastY = event.getY();
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Runs only on the first focus change, when the window is laid out, so appBar.getHeight
        // gives the real bar height needed by loadCoverImage.
        if (!coverInitialized)
        {
            // setupToolbar等函数其他功能初始化之后，从SharePreference中加载图片
            if (Build.VERSION.SDK_INT > 19)
            {
                // 以可见区域顶部（状态栏高度）作为Toolbar的上边距
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                FrameLayout.LayoutParams toolbarParams = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
                // The top of the visible frame is the status-bar height, which puts the toolbar
                // just below the status bar.
                toolbarParams.topMargin = rect.top;
            }
            coverImage.setMaxWidth(screenWidth);
            coverImage.setMaxHeight(appBar.getHeight());
            picturePath = prefs.getString("main_top_picture_path", null);
            loadCoverImage();
            coverInitialized = true;
            // The hint dialog comes back on each new activity instance until its positive button
            // stores main_top_know_edit.
            boolean know = prefs.getBoolean("main_top_know_edit", false);
            if (!know)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        nightMode ? android.R.style.Theme_Holo_Dialog_NoActionBar  :
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                builder.setMessage(R.string.bl).setPositiveButton(R.string.bg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putBoolean("main_top_know_edit", true).apply();
                            }
                        }).show();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Reads bookItems directly with no copy of its own, so the list may only change on the UI
     * thread, followed by a notify.
     */
    class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder>
    {
        @Override
        public int getItemCount()
        {
            return bookItems.size();
        }

        public BookViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType)
        {
            // Passing the parent with attachToRoot false gives the row its layout params while
            // leaving the adding of the view to RecyclerView.
            return new BookViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.a4, viewGroup, false));
        }

        @Override
        public BookViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            return inflateViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(BookViewHolder holder, int position)
        {
            BookInfo bookInfo = bookItems.get(position);
            holder.nameView.setText(bookInfo.getBookName());
            holder.pathView.setText(bookInfo.getDisplayPath());
            // Shows the progress already rounded by loadBookList, so 45.68 reads "阅读至 45.68%" and
            // a finished book reads "阅读至 100.0%".
            holder.progressView.setText("阅读至 " + bookInfo.getProgress() + "%");
        }

        /**
         * Keeps the row's three text views so binding does not look them up again.
         */
        class BookViewHolder extends RecyclerView.ViewHolder
        {
            TextView nameView;
            TextView progressView;
            TextView pathView;
            public BookViewHolder(View itemView)
            {
                super(itemView);
                nameView = itemView.findViewById(R.id.d2);
                progressView = itemView.findViewById(R.id.d3);
                pathView = itemView.findViewById(R.id.d4);
            }
        }
    }
}
