/*
 * Lays out and draws a plain-text book for an Android reader. The file is memory-mapped read-only
 * and read back one newline-ended line at a time by byte offset. Each line is decoded with the
 * book's charset, wrapped with TextPaint.breakText and drawn on a Canvas backed by the ImageView's
 * bitmap. Layout shares two byte offsets: pageStart for the shown page and filePos just past the
 * laid-out text; forward layout advances filePos and rewindToPrevPage walks back from pageStart.
 * Detected chapter titles end a page and get a divider row. openBook must run before layout,
 * attachBitmap before drawing, and setPaddingX before wrapping.
 */
package com.example.txtreader.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.example.txtreader.ReadActivity;
import com.example.txtreader.util.ClipboardHelper;
import com.example.txtreader.util.DebugLog;
import com.example.txtreader.util.DisplayUtils;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * 文本请求及分页类
 */
public class BookPageFactory {

    /**************行距与字距********************/
    // 行距
    private int lineSpacing = 20;
    // 段落后空行数
    public int blankLines = 1;
    // 文字颜色
    private int textColor = Color.parseColor("#E6E6E6");
    // 文字的大小
    private int textSize = 40;
    // 当前页所在书签的索引
    public int pageMarkIndex;
    // 背景色
    private int backgroundColor = Color.parseColor("#0D5661");

    // 内边距
    private int paddingX;
    // 缩进空格
    public final static String indent = new String(new char[]{12288, 12288});
    // 当前是否在章节开始处
    private boolean atChapterStart = false;
    // 章节标题识别规则
    private final Pattern[] chapterPatterns = new Pattern[]{
            Pattern.compile("[^'’”“‘\"，。,.?]*第[\\u0391-\\uFFE50-9一二三四五六七八九十\\s]{1,5}[\\s、.章卷]+.*"),
            Pattern.compile(".*(Chapter|No)[\\u0391-\\uFFE50-9\\.]{4}.*"), // 匹配No/Chapter
            Pattern.compile(".*(☆|楔子|参考书目|\\(\\d+\\)).*"), // 匹配☆、楔子、参考书目、(数字)
            Pattern.compile("[^'’”“‘\"，。,.?？+-Mm月：:星期]{0,8}[0-9]{1,4}[^:%：。!！…\\u4E00-\\u9FA50-9A-Za-z]*"),
            Pattern.compile("[[^'’”“‘\"，。,.?:：？\\u0391-\\uFFE5]|(章|卷)]{1,8}[一二三四五六七八九十]{1,4}[、.:：\\s]+.*"),
            Pattern.compile(".*番外[^\\u4E00-\\u9FA5]*"), // 匹配番外
            Pattern.compile(".*Part[\\u0391-\\uFFE50-9].*"),
            Pattern.compile("[\\\\s]*(上册|尾声|下册|序言|前言|后记|尾声|正文).*")  // 匹配序言、前言、后记等
    };
    // 复制模式
    public boolean copyMode = false;
    // 透明背景
    public boolean transparentBg;
    // 当前拖动的手柄：0起点，1终点
    public int activeHandle = -1;
    // 是否显示复制菜单
    private boolean selectionChanged = false;
    // 字间距
    private int letterSpacing = 1;
    // 书籍信息
    public BookInfo book;
    // 首次加载
    public boolean firstLoad = true;

    // 导航栏
    public boolean showNavigation;

    // 拖动偏移量
    public int dragOffset = 0;

    // 画布
    private Canvas canvas;
    /**
     * Set by attachBitmap; refreshView checks it for null, but startCopyMode, moveCopyHandle and
     * refreshFromPos need it set.
     */
    private ImageView imageView;
    /**
     * Byte offset of the first row shown in scroll mode; updateScroll recomputes it, and
     * getProgress and getReadPosition use it instead of filePos or pageStart when pageMode is 1.
     */
    public long scrollPos;
    /**
     * 1 selects scroll mode: drawPage then rebuilds rows from lineBuffer and masks the top and
     * bottom bands, and openBook prefills the buffer; any other value pages.
     */
    public int pageMode;
    /**
     * Chooses the shape of the tap zones drawn when showNavigation is on: 0 splits top and bottom,
     * 1 splits left and right, 2 shades no zone.
     */
    public int turnMode;
    /**
     * Drawn in the header when fullPageSwitch is on, otherwise centred in the footer; set only by
     * openBook.
     */
    private String bookName;

    // 电池 电量
    private int batteryLevel;
    // 分页相关
    private int pageLineCount;
    /**
     * Row cap for the layoutLines call in progress; cut down to the rows already placed when a
     * chapter title ends a page early.
     */
    private int maxLines;
    // 测量
    private int topMargin;
    /**
     * Shared by all text, the bookmark, divider lines, masks and the footer; drawPage changes its
     * size, style, colour and path effect along the way and puts each back, so any new drawing
     * step must restore what it changes.
     */
    private TextPaint textPaint;
    /**
     * Byte offset just past the last text laid out; forward layout starts here and moves it on,
     * and moves it back when a paragraph tail or a title is carried over to the next page.
     */
    public long filePos;
    private int viewWidth;
    private int viewHeight;
    /**
     * Rows per page: contentHeight over the row height (textSize + lineSpacing), minus one; the
     * setters that change a term recompute it.
     */
    private int visibleLineCount;
    private int contentHeight;
    // 当前页的开始位置
    public long pageStart;
    /**
     * Hit areas of the copy, read-aloud and pinyin buttons, recorded by drawPage while the
     * selection menu is shown.
     */
    public RectF copyRect;
    public RectF readRect;
    public RectF pinyinRect;
    private Context context;
    private Path bookmarkPath;
    /**
     * Area of the bookmark flag for hit tests; rebuilt together with bookmarkPath.
     */
    public RectF bookmarkRect;
    private Paint strokePaint;
    private Paint selectionPaint;
    private int statusBarHeight;
    /**
     * Pixels of scroll, less than one row, left over after updateScroll moved the row pointers.
     */
    private int scrollOffset;
    private boolean fullPageSwitch; //全屏滑动开关
    /**
     * Chapter title of the current page, set when layoutLines places a title row.
     */
    public String title;
    /**
     * The title replaced when a new one was placed; a backward layout after a shortened page
     * restores title from it.
     */
    private String prevTitle;
    /**
     * Text under the copy selection, rebuilt on every copy-mode draw; it keeps any inserted
     * no-break spaces.
     */
    public StringBuffer selectedText;
    /**
     * A text chunk of roughly 700 characters read ahead by readTextChunk when a book opens in
     * scroll mode.
     */
    public StringBuffer allText;
    /**
     * Pixel width a row may fill, viewWidth minus both paddings; only setPaddingX and
     * recalculateLayout set it, so it is 0 until one of them runs.
     */
    private int textWidth;
    /**
     * Moved by updateScroll, and by rebuildVisibleLines when it tops the window up with following
     * rows.
     */
    private int currentLineIndex;
    private int prevLineCount;
    /**
     * Touch areas around the handle circles, each four text sizes wide and reaching three radii
     * past the circle's centre on the side away from the text.
     */
    public RectF startHandleRect;
    public RectF endHandleRect;
    /**
     * Only checked for null or emptiness here, to choose between chapter jumps and percentage
     * steps.
     */
    public List<String[]> chapters;
    /**
     * Element 1 of each entry is parsed as a byte offset; drawPage marks the page with the first
     * entry that falls inside it.
     */
    public List<String[]> bookmarks;
    /**
     * Rows of the shown page: a null entry is a chapter divider and "%%%%%%" is a blank spacer
     * row; each takes a row of height, neither draws text.
     */
    public List<String> lines;
    /**
     * Scroll-mode rows of neighbouring pages in file order; it begins at pageStart, which
     * updateScroll relies on when mapping rows back to bytes.
     */
    private List<String> lineBuffer;
    private PathEffect dashEffect;
    /**
     * Selection as 1-based rows and 0-based string columns into lines under copy_mode_* keys; the
     * *_temp keys hold the values from when a handle drag began.
     */
    private HashMap<String, Integer> copyModeValues;
    /**
     * Read only through absolute get calls, so its position never changes.
     */
    private MappedByteBuffer fileBuffer;
    /**
     * When true the read-aloud button is not drawn.
     */
    public boolean readingAloud;

    /**
     * Creates no paints or paths, so drawing and wrapping need the other constructor; openBookLazy
     * with buildChapterIndex uses only the mapped file and charset.
     */
    public BookPageFactory() {
    }

    /**
     * Takes its size from the given view, reads full_page_switch from the reader_settings
     * preferences, and builds the paints and the bookmark flag; textWidth is left for setPaddingX.
     */
    public BookPageFactory(Activity activity, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        statusBarHeight = DisplayUtils.getStatusBarHeight(activity);
        fullPageSwitch = activity.getSharedPreferences("reader_settings", Context.MODE_PRIVATE) // 获取SharedPreferences对象
                .getBoolean("full_page_switch", true); // 默认true
        // 5 dp gap between the status-bar band and the first row.
        topMargin = DisplayUtils.dpToPx(activity, 5f);
        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        visibleLineCount = contentHeight / (textSize + lineSpacing) - 1;
        dashEffect = new DashPathEffect(new float[]{8, 4}, 1);
        // 添加书签
        int bookMarkSize = DisplayUtils.dpToPx(activity, 17f);
        // Height left for rows below the status bar and top margin.
        contentHeight = height - topMargin - statusBarHeight;

        // A flag hanging from the top edge 20 px from the right: two sides 7/4 of the size tall
        // and a V notch rising to 3/4 of that. With a size of 51 px, integer division gives a
        // height of 357 / 4 = 89 and a notch point at 89 * 3 / 4 = 66.
        bookmarkPath = new Path();
        bookmarkPath.moveTo(width - 20 - bookMarkSize, 0);
        bookmarkPath.lineTo(width - 20 - bookMarkSize, bookMarkSize * 7 / 4);
        bookmarkPath.lineTo(width - 20 - bookMarkSize / 2, bookMarkSize * 7 / 4 * 3 / 4);
        bookmarkPath.lineTo(width - 20, bookMarkSize * 7 / 4);
        bookmarkPath.lineTo(width - 20, 0);
        bookmarkRect = new RectF(width - 20 - bookMarkSize, 0, width - 20, bookMarkSize * 7 / 4);

        /*背景*/
        strokePaint = new Paint();
        // Gray 6 px outline used only by drawBackground.
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.GRAY);
        strokePaint.setStrokeWidth(6);

        // 导航栏
        showNavigation = false;

        /*复制模式*/
        selectionPaint = new Paint();
        // Translucent fill for the selection outline and the handle circles.
        selectionPaint.setAntiAlias(true);
        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setStrokeWidth(textSize / 4);
        selectionPaint.setColor(Color.parseColor("#3000baff"));

        // Kept for screen metrics in recalculateLayout and for the content resolver in openBook.
        this.context = activity;
    }

    /**
     * Feeds the file in 1 KB chunks to the universal charset detector until it reports done or the
     * file ends, and returns the detected name; when nothing is detected or any exception is
     * thrown, GB2312 is returned.
     */
    public static String detectEncoding(File file) {
        String encoding = "GB2312";
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int nread;
            UniversalDetector detector = new UniversalDetector(null);
            // read runs before isDone is checked, so one more chunk may be read and dropped after
            // the detector is done.
            while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();
            String detected = detector.getDetectedCharset();
            if (detected != null) {
                System.out.println("Detected encoding = " + detected);
                encoding = detected;
            } else {
                System.out.println("No encoding detected.");
            }
            detector.reset();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            encoding = "GB2312";
        }
        return encoding;
    }

    private String addCharSpacing(String str) {
        if (letterSpacing != 0) {
            if (str == null) {
                str = "";
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < str.length(); i++) {
                    sb.append(str.charAt(i));
                    if (i + 1 < str.length()) {
                        for (int k = 0; k < letterSpacing; k++) {
                            sb.append("\u00A0");
                        }
                    }
                }
                str = sb.toString();
            }
        }
        return str;
    }

    /**
     * Decides whether line s, which ends just before byte offset, is a chapter title. s must fully
     * match one of chapterPatterns; then the next non-blank line is read. If that line has 30 or
     * more characters s is a title; if it is shorter and matches a pattern too, s is not;
     * otherwise s is a title only if one of the up to three lines after that one is non-blank.
     * Running off the end of the book gives false.
     */
    private boolean isChapterTitle(String s, long offset) {
        boolean titleFound = false;
        for (Pattern p : chapterPatterns) {
            if (p.matcher(s).matches()) {
                titleFound = true;
                break;
            }
        }
        if (!titleFound) return false;

        String next = "";
        // Skips blank lines; a failed decode leaves next empty, so the loop moves on to the
        // following line.
        while (TextUtils.equals("", next.trim())) {
            if (offset >= book.getTotalLength()) return false;
            byte[] line = readLine(offset);
            if (line == null) return false;
            try {
                next = new String(line, book.getCharset()).trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            offset += line.length;
        }

        if (next.length() < 30) {
            for (Pattern p : chapterPatterns) {
                if (p.matcher(next).matches()) {
                    return false;
                }
            }
        } else {
            return true;
        }

        for (int i = 0; i < 3; i++) {
            byte[] line = readLine(offset);
            if (line == null) return false;
            String nextLine = "";
            try {
                nextLine = new String(line, book.getCharset()).trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (!(TextUtils.equals(nextLine, "\n\r") || TextUtils.equals(nextLine, "\n") || TextUtils.equals(nextLine, ""))) {
                return true;
            }
            offset += line.length;
        }

        return false;
    }

    /**
     * Returns the bytes from offset up to and including the next line feed (the 0x0a code unit in
     * UTF-16LE or UTF-16BE), or up to the end of the book; a negative offset gives null and an
     * offset at or past the end an empty array. A line is cut once more than 3000 bytes are read,
     * so one-byte scans give at most 3001 bytes and two-byte scans 3002. Only those two exact
     * UTF-16 names scan in byte pairs; every other charset scans single bytes for 0x0a.
     */
    private byte[] readLine(long offset) {
        byte[] currentLine;
        if (offset < 0) {
            currentLine = null;
        } else {
            byte b0 = 0;
            byte b1 = 0;
            long nextOffset;
            switch (book.getCharset()) {
                case "UTF-16LE":
                    // The bound stops one byte early so both bytes of a pair exist; a trailing odd
                    // byte is never read.
                    for (nextOffset = offset; nextOffset < book.getTotalLength() - 1; ) {
                        b0 = fileBuffer.get((int) nextOffset++);
                        b1 = fileBuffer.get((int) nextOffset++);
                        if (nextOffset - offset > 3000) {
                            break;
                        } else if (b0 == 0x0a && b1 == 0x00) {
                            break;
                        }
                    }
                    break;
                case "UTF-16BE":
                    for (nextOffset = offset; nextOffset < book.getTotalLength() - 1; ) {
                        b0 = fileBuffer.get((int) nextOffset++);
                        b1 = fileBuffer.get((int) nextOffset++);
                        if (nextOffset - offset > 3000) {
                            break;
                        } else if (b0 == 0x00 && b1 == 0x0a) {
                            break;
                        }

                    }
                    break;
                default:
                    for (nextOffset = offset; nextOffset < book.getTotalLength(); ) {
                        b0 = fileBuffer.get((int) nextOffset++);
                        if (nextOffset - offset > 3000) {
                            break;
                        } else if (b0 == 0x0a) {
                            break;
                        }
                    }
                    break;
            }
            // Copied with absolute gets, leaving the buffer's position untouched.
            currentLine = new byte[(int) (nextOffset - offset)];
            for (int i = 0; i < currentLine.length; i++) {
                currentLine[i] = fileBuffer.get((int) offset + i);
            }
        }
        return currentLine;
    }

    /**
     * Redraws the whole bitmap: rows, header title, bookmark flag, footer with progress, clock and
     * battery, the optional tap zones and the copy selection. layoutType is used only when lines
     * is empty in paged mode: 1 lays out forward from filePos, 2 backward. Does nothing until
     * attachBitmap and openBook have run, and does not invalidate the ImageView.
     */
    private void drawPage(int layoutType) {
        if (canvas == null || book == null) return;
        if (lines == null) lines = new ArrayList<>();

        // Scroll-mode pixel shift returned by rebuildVisibleLines; stays 0 in paged mode.
        int slidingOffset = 0;
        // 滑动处理
        if (pageMode == 1) {
            slidingOffset = rebuildVisibleLines();
        } else {
            // A non-empty lines is redrawn unchanged, so copy-mode redraws keep the same rows
            // while the selection moves.
            if (lines.size() == 0) {
                lines = layoutLines(layoutType);
            }
        }

        // 清空画布
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); // 清屏
        // CLEAR wipes every pixel to transparent, so with transparentBg the view's backdrop shows
        // through; SRC is then set so later drawing replaces pixels.
        canvas.drawPaint(textPaint);
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // 绘制背景
        if (!this.transparentBg) {
            canvas.drawColor(backgroundColor); // 背景色
        }

        // Baseline that centres a line in the status-bar band, from font metrics at the full text
        // size, before the title shrinks it: with a bar of 72, top -38 and bottom 10, (72 - 10 +
        // 38) / 2 = 50. The footer reuses half of it as its distance from the bottom edge.
        int titleVerticalPos = (int) ((statusBarHeight - textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top) / 2);

        // 绘制标题
        if (fullPageSwitch) {
            // Title at half the text size, capped at 80% of the status-bar height.
            textPaint.setTextSize(textSize / 2f);
            // 如果缩小后仍超出状态栏高度，则再缩小
            if (textPaint.getTextSize() > statusBarHeight * 0.8f) {
                textPaint.setTextSize(statusBarHeight * 0.8f);
            }
            canvas.drawText(bookName, paddingX, titleVerticalPos, textPaint);
        }

        // 处理书签
        pageMarkIndex = -1;
        // Picks the first bookmark whose offset lies in pageStart..filePos inclusive; -1 means the
        // page has none.
        if (bookmarks != null) {
            for (int i = 0; i < bookmarks.size(); i++) {
                // 遍历书签，找到位于当前页内的书签
                long markposition = Long.parseLong(bookmarks.get(i)[1]);
                if (markposition >= pageStart && markposition <= filePos) {
                    pageMarkIndex = i;
                    break;
                }
            }
        }

        // 绘制书签样式
        if (pageMarkIndex == -1) {
            // 不高亮显示，虚线书签
            textPaint.setPathEffect(dashEffect);
            textPaint.setStyle(Paint.Style.STROKE);
        }
        // An unmarked page gets a dashed outline of the flag; a marked page gets it filled in the
        // text colour.
        canvas.drawPath(bookmarkPath, textPaint);
        if (pageMarkIndex == -1) {
            // 恢复text格式
            textPaint.setPathEffect(null);
            textPaint.setStyle(Paint.Style.FILL);
        }
        // Back to the body size after the header shrank it.
        textPaint.setTextSize(textSize);

        // 绘制主体文字内容
        boolean hasChapterLine = false;
        if (lines.size() > 0) {
            // The drag left over from whole rows: a remainder up to lineSpacing shifts rows down
            // by it, a larger one shifts them up by the rest of a row. With rows of 60 (40 + 20),
            // 130 leaves 10 for a 10 px shift, and 170 leaves 50 for 50 - 60 = -10. A negative
            // remainder is used as it is.
            int rowRemainder = slidingOffset % (textSize + lineSpacing); // 滑动像素余数
            int offset = rowRemainder > 0 ? (rowRemainder > lineSpacing ? rowRemainder - (lineSpacing + textSize) : rowRemainder) : rowRemainder;
            int verticalPos = statusBarHeight + topMargin + offset; // 起始垂直位置

            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // Advanced before drawing, so each value is that row's baseline and the first row
                // sits one row below the top margin.
                verticalPos += textSize + lineSpacing;
                // 绘制章节横向分割线
                if (line == null) {
                    // Divider at half a text height above the baseline, across the text width.
                    canvas.drawLine(paddingX, verticalPos - (textSize / 2), paddingX + textWidth, verticalPos - (textSize / 2), textPaint);
                    hasChapterLine = true;
                    continue;
                }
                if (TextUtils.equals(line, "%%%%%%")) { // 处理空白行，不打印出来
                    continue;
                }

                // Bold only when the first row is followed by a divider, which is how a page
                // opening with a chapter title looks.
                if (i == 0 && i != lines.size() - 1 && lines.get(i + 1) == null) {
                    // 每页第一行是章节标题，就加粗
                    textPaint.setFakeBoldText(true);
                }
                canvas.drawText(line, paddingX, verticalPos, textPaint);
                // Reset at once so only that row is bold.
                if (textPaint.isFakeBoldText()) {
                    textPaint.setFakeBoldText(false);
                }
            }
        }

        // 滚动模式下，顶部遮罩
        if (pageMode == 1) {
            // Covers rows that slid into the header band or into the bottom band where the footer
            // goes; the text colour is restored afterwards.
            textPaint.setColor(backgroundColor); // 遮罩
            canvas.drawRect(0, 0, viewWidth, statusBarHeight + topMargin, textPaint);
            canvas.drawRect(0, viewHeight - lineSpacing - textSize / 2, viewWidth, viewHeight, textPaint);
            textPaint.setColor(textColor);
        }

        // 绘制Footer
        String strPercent = new BigDecimal(getProgress()).setScale(2, BigDecimal.ROUND_HALF_DOWN) + " %";
        // Progress to two decimals rounding halves down, drawn at two thirds of the text size.
        textPaint.setTextSize(textSize / 1.5f);
        canvas.drawText(strPercent, paddingX, viewHeight - titleVerticalPos / 2, textPaint); // 进度

        // 电池尺寸
        float battery_width = textSize;
        // Battery box as wide as the text size and half as tall, right-aligned to the padding; its
        // top is derived from its bottom.
        float battery_left = viewWidth - paddingX - battery_width;
        float battery_right = battery_left + battery_width;
        float battery_bottom = viewHeight - titleVerticalPos / 2;
        float battery_top = battery_bottom - textSize / 2;

        // 绘制系统时间 HH:mm
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(System.currentTimeMillis());
        // Clock placed left of the battery with a gap of half the text size, measured at the
        // current two-thirds size.
        canvas.drawText(time, battery_left - textPaint.measureText(time) - textSize / 2, viewHeight - titleVerticalPos / 2, textPaint);

        // 设置电池的 电量显示
        textPaint.setTextSize(battery_width / 2);
        // Level digits at half the battery width, centred in the box and lifted by the box height
        // divided by 5.5.
        canvas.drawText(batteryLevel + "",
                (battery_width - textPaint.measureText(batteryLevel + "")) / 2 + battery_left,
                battery_bottom - ((battery_bottom - battery_top) / 5.5f), textPaint);

        // Without the header title the book name goes in the footer, at the level-digit size still
        // set on the paint.
        if (!fullPageSwitch) {
            // 文字居中
            int contentWidth = viewWidth - paddingX * 2;
            float textWidth = textPaint.measureText(bookName);
            float startX = (contentWidth - textWidth) / 2; // 计算居中起始位置
            // 绘制文章标题
            canvas.drawText(bookName, startX, battery_bottom - ((battery_bottom - battery_top) / 5.5f), textPaint); // 标题
        }
        // 电池的边框
        textPaint.setStyle(Paint.Style.STROKE);
        // Battery outline and nib are stroked, then the paint returns to FILL and the body size.
        canvas.drawRect(battery_left, battery_top, battery_right, battery_bottom, textPaint);
        // 电池头
        canvas.drawRect(battery_right, battery_top + ((battery_bottom - battery_top) / 2) - textSize / 8,
                battery_right + textSize / 8,
                battery_top + ((battery_bottom - battery_top) / 2) + textSize / 8, textPaint);
        textPaint.setStyle(Paint.Style.FILL); // 重新填充
        textPaint.setTextSize(textSize);

        // Shades the zone holding the next-page label, a lighter menu rectangle 2 zoneSize wide
        // and 4 zoneSize tall in the middle, and draws the labels; their positions depend on
        // turnMode.
        if (showNavigation) {
            Paint backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            Path path = new Path();

            Paint labelPaint = new Paint();
            labelPaint.setAntiAlias(true);
            labelPaint.setTextSize(ReadActivity.zoneSize / 3);
            labelPaint.setColor(Color.BLACK);
            labelPaint.setFakeBoldText(true);

            float labelWidth = labelPaint.measureText("上一页");
            float prevX = 0f, prevY = 0f, nextX = 0f, nextY = 0f;

            // Lower half of the view minus the lower half of the menu rectangle; labels sit midway
            // in the bands above and below the menu.
            if (turnMode == 0) {
                path.moveTo(0, viewHeight / 2);
                path.lineTo(0, viewHeight);
                path.lineTo(viewWidth, viewHeight);
                path.lineTo(viewWidth, viewHeight / 2);
                path.lineTo(viewWidth / 2 + ReadActivity.zoneSize, viewHeight / 2);
                path.lineTo(viewWidth / 2 + ReadActivity.zoneSize, viewHeight / 2 + 2 * ReadActivity.zoneSize);
                path.lineTo(viewWidth / 2 - ReadActivity.zoneSize, viewHeight / 2 + 2 * ReadActivity.zoneSize);
                path.lineTo(viewWidth / 2 - ReadActivity.zoneSize, viewHeight / 2);

                prevX = (viewWidth / 2 - labelWidth / 2);
                prevY = ((viewHeight / 2 - 2 * ReadActivity.zoneSize) / 2) + labelPaint.getTextSize() / 2;
                nextX = prevX;
                nextY = viewHeight - ((viewHeight / 2 - 2 * ReadActivity.zoneSize) / 2) + labelPaint.getTextSize() / 2;

            } else if (turnMode == 1) {
                // Right half of the view minus the right half of the menu rectangle; labels are
                // centred vertically in the left and right zones.
                path.moveTo(viewWidth / 2, 0);
                path.lineTo(viewWidth, 0);
                path.lineTo(viewWidth, viewHeight);
                path.lineTo(viewWidth / 2, viewHeight);
                path.lineTo(viewWidth / 2, viewHeight / 2 + 2 * ReadActivity.zoneSize);
                path.lineTo(viewWidth / 2 + ReadActivity.zoneSize, viewHeight / 2 + 2 * ReadActivity.zoneSize);
                path.lineTo(viewWidth / 2 + ReadActivity.zoneSize, viewHeight / 2 - 2 * ReadActivity.zoneSize);
                path.lineTo(viewWidth / 2, viewHeight / 2 - 2 * ReadActivity.zoneSize);

                prevX = ((viewWidth / 2 - ReadActivity.zoneSize) / 2 - labelWidth / 2);
                nextX = (viewWidth / 2 + ReadActivity.zoneSize + (viewWidth / 2 - ReadActivity.zoneSize) / 2 - labelWidth / 2);
                nextY = viewHeight / 2 + labelPaint.getTextSize() / 2;
                prevY = nextY;

            } else if (turnMode == 2) {
                // 只移动画笔，不形成填充区域
                path.moveTo(0, 0);
                path.moveTo(0, viewHeight);
                path.moveTo(viewWidth, viewHeight);
                path.moveTo(viewWidth, 0);

                // Only the next-page label is drawn in this mode, centred in the bottom band.
                nextX = (viewWidth / 2 - labelWidth / 2);
                prevX = nextX;
                prevY = ((viewHeight / 2 - 2 * ReadActivity.zoneSize) / 2) + labelPaint.getTextSize() / 2;
                nextY = viewHeight - ((viewHeight / 2 - 2 * ReadActivity.zoneSize) / 2) + labelPaint.getTextSize() / 2;
            }
            backgroundPaint.setColor(Color.parseColor("#50B5C5B1"));
            path.close();
            canvas.drawPath(path, backgroundPaint);

            backgroundPaint.setColor(Color.parseColor("#50ffffff"));
            Path menu = new Path();
            menu.moveTo(viewWidth / 2 - ReadActivity.zoneSize, viewHeight / 2 - 2 * ReadActivity.zoneSize);
            menu.lineTo(viewWidth / 2 - ReadActivity.zoneSize, viewHeight / 2 + 2 * ReadActivity.zoneSize);
            menu.lineTo(viewWidth / 2 + ReadActivity.zoneSize, viewHeight / 2 + 2 * ReadActivity.zoneSize);
            menu.lineTo(viewWidth / 2 + ReadActivity.zoneSize, viewHeight / 2 - 2 * ReadActivity.zoneSize);
            menu.close();
            canvas.drawPath(menu, backgroundPaint);
            if (turnMode != 2)
                canvas.drawText("上一页", prevX, prevY, labelPaint);
            canvas.drawText("下一页", nextX, nextY, labelPaint);
            canvas.drawText("菜单", (viewWidth / 2 - labelWidth / 3), viewHeight / 2 + (labelPaint.getTextSize() / 2), labelPaint);

        }

        // 绘制复制开始模式
        if (copyMode) {
            // The selected text is rebuilt from scratch on every draw.
            if (selectedText == null) {
                selectedText = new StringBuffer();
            } else {
                selectedText.setLength(0);
            }
            Path path = new Path();
            // The start row is clamped to lines.size() at most; on a page with a divider it is
            // kept at row 3 or later, past the title and divider, otherwise at 1 or later.
            int startLine = copyModeValues.get("copy_mode_start_line");
            if (startLine > lines.size()) {
                startLine = lines.size();
            } else if (startLine < 3) {
                if (hasChapterLine) {
                    startLine = 3;
                } else if (startLine < 1) {
                    startLine = 1;
                }
            }
            // The start column is clamped into 0..length of its row; the end column below is
            // clamped into 1..length of its row.
            int startColumn = copyModeValues.get("copy_mode_start_column");
            if (startColumn < 0) {
                startColumn = 0;
            } else {
                int length = lines.get(startLine - 1).length();
                if (startColumn > length) {
                    startColumn = length;
                }
            }
            // The end is kept off the title and its separator in the same way.
            int endLine = copyModeValues.get("copy_mode_end_line");
            if (endLine > lines.size()) {
                endLine = lines.size();
            } else if (endLine < 3 && hasChapterLine) {
                endLine = 3;
            } else if (endLine < 1) {
                endLine = 1;
            }
            int endColumn = copyModeValues.get("copy_mode_end_column");
            if (endColumn < 1) {
                endColumn = 1;
            } else {
                int length = lines.get(endLine - 1).length();
                if (endColumn > length) {
                    endColumn = length;
                }
            }
            // 起点
            float startHandleCenterX = paddingX + textPaint.measureText(lines.get(startLine - 1).substring(0, startColumn)); // 将宽度转换为像素
            // Row tops follow the drawing layout: with status bar 72, top margin 15, rows of 60
            // and spacing 20, row 3 starts at 72 + 15 + 120 + 20 = 227, its text ends at 267 and
            // startPenY is 287.
            float startHandleTopY = statusBarHeight + topMargin + (startLine - 1) * (textSize + lineSpacing) + lineSpacing; // 起点y坐标
            float startHandleBottomY = startHandleTopY +  textSize; // 起点的高亮部分的顶部
            float startPenY = startHandleBottomY + lineSpacing; // 开始高亮部分的底部
            // 起点拖动柄
            canvas.drawCircle(startHandleCenterX, startHandleTopY - textSize, textSize, selectionPaint);
            // The start handle is a circle of radius textSize centred one text size above the row
            // top.
            startHandleRect = new RectF(startHandleCenterX - textSize * 2, startHandleTopY - textSize - textSize * 3,
                    startHandleCenterX + textSize * 2, startHandleTopY - textSize + textSize);
            path.moveTo(startHandleCenterX, startHandleTopY);
            // 终点
            float endHandleCenterX = paddingX + textPaint.measureText(lines.get(endLine - 1).substring(0, endColumn));
            float endHandleTopY = statusBarHeight + topMargin + (endLine - 1) * (textSize + lineSpacing) + lineSpacing; // 终点y坐标
            float endHandleBottomY = endHandleTopY + textSize + lineSpacing;

            // Same row: a box from the start x to the end x; the text is taken between the smaller
            // and the larger column, so a reversed pair still reads in order.
            if (startLine == endLine) {
                // 起点直到终点的选择
                path.lineTo(endHandleCenterX, endHandleTopY);
                path.lineTo(endHandleCenterX, endHandleBottomY);
                if (!TextUtils.equals(lines.get(endLine - 1), "%%%%%%")) {
                    if (endColumn > startColumn) {
                        selectedText.append(lines.get(endLine - 1).substring(startColumn, endColumn));
                    } else {
                        selectedText.append(lines.get(endLine - 1).substring(endColumn, startColumn));
                    }
                }
            } else {
                // 起点到行尾
                path.lineTo(viewWidth - paddingX, startHandleTopY);
                path.lineTo(viewWidth - paddingX, endHandleTopY);
                // 开始直到行尾结束
                path.lineTo(endHandleCenterX, endHandleTopY);
                path.lineTo(endHandleCenterX, endHandleBottomY);
                // 整行行开始直到结束线路
                path.lineTo(paddingX, endHandleBottomY);
                path.lineTo(paddingX, startPenY);

                if (!TextUtils.equals(lines.get(startLine - 1), "%%%%%%")) {
                    selectedText.append(lines.get(startLine - 1).substring(startColumn));
                }
                // Indexes startLine..endLine-2 are the middle rows in 0-based terms; spacer rows
                // add nothing.
                for (int i = startLine; i < endLine - 1; i++) {
                    if (!TextUtils.equals(lines.get(i), "%%%%%%")) {
                        selectedText.append(lines.get(i));

                    }
                }
                if (!TextUtils.equals(lines.get(endLine - 1), "%%%%%%")) {
                    selectedText.append(lines.get(endLine - 1).substring(0, endColumn));
                }
            }
            path.lineTo(startHandleCenterX, startPenY);
            path.close();
            canvas.drawPath(path, selectionPaint);
            // 绘制结束句柄
            canvas.drawCircle(endHandleCenterX, endHandleBottomY + textSize, textSize, selectionPaint);
            // The end handle circle hangs one text size below the selection's bottom.
            endHandleRect = new RectF(endHandleCenterX - textSize * 2, endHandleBottomY + textSize - textSize,
                    endHandleCenterX + textSize * 2, endHandleBottomY + textSize + textSize * 3);

            // The menu is drawn only while no handle is being dragged; moveCopyHandle clears the
            // flag during a drag.
            if (selectionChanged) {
                float buttonRight = endHandleCenterX + textSize * 4;
                float buttonBottom = endHandleBottomY + textSize * 4;
                boolean isOneWord = false;
                if ((selectedText.toString()).trim().replaceAll("\u00A0", "").length() <= 2) {
                    isOneWord = true;
                }
                // Buttons are 3 text sizes wide and 2 tall, placed every 4 text sizes; the right
                // edge is kept far enough from the view edge for two buttons, or three with
                // pinyin.
                float buttonsWidth = textSize * 4;
                if (isOneWord) {
                    buttonsWidth = textSize * 8;
                }
                if (buttonRight > viewWidth - buttonsWidth) {
                    buttonRight = viewWidth - buttonsWidth;
                }
                float buttonLeft = buttonRight - textSize * 3;
                // With the selection ending on the last row the buttons sit near the bottom edge;
                // otherwise they go below the handle, kept inside the view.
                if (endLine == lines.size()) {
                    buttonBottom = viewHeight - (textSize - lineSpacing) * 2;
                } else if (buttonBottom > viewHeight) {
                    buttonBottom = viewHeight;
                }
                float buttonTop = buttonBottom - textSize * 2;
                copyRect = new RectF(buttonLeft, buttonTop, buttonRight, buttonBottom);

                textPaint.setColor(textColor);
                canvas.drawRect(copyRect, textPaint);
                textPaint.setColor(backgroundColor);
                canvas.drawText("复制", buttonLeft + 0.5f * textSize, buttonBottom - 0.6f * textSize, textPaint);

                // 朗读选项
                this.readRect = new RectF(buttonLeft + textSize * 4, buttonTop, buttonRight + textSize * 4, buttonBottom);
                if (!readingAloud) {
                    textPaint.setColor(textColor);
                    canvas.drawRect(this.readRect, textPaint);
                    textPaint.setColor(backgroundColor);
                    canvas.drawText("朗读", buttonLeft + textSize * 4 + 0.5f * textSize, buttonBottom - 0.6f * textSize, textPaint);
                }

                // 如果单词，则拼音指标
                if (isOneWord) {
                    this.pinyinRect = new RectF(buttonLeft + textSize * 8, buttonTop, buttonRight + textSize * 8, buttonBottom);
                    textPaint.setColor(textColor);
                    canvas.drawRect(this.pinyinRect, textPaint);
                    textPaint.setColor(backgroundColor);
                    canvas.drawText("拼音", buttonLeft + textSize * 8 + 0.5f * textSize, buttonBottom - 0.6f * textSize, textPaint);
                }
                textPaint.setColor(textColor);
            }
        }
    }

    /**
     * Lays rows out forward from filePos until maxLines rows are filled or the book ends, moving
     * filePos past every byte placed and back over text carried to the next page. drawMode 2 first
     * rewinds pageStart by a page, giving the previous page; any other value starts the page at
     * filePos. Returns rows with null dividers and "%%%%%%" spacers; pageStart, title, prevTitle,
     * atChapterStart, maxLines and pageLineCount change as side effects.
     */
    private List<String> layoutLines(int drawMode) {
        List<String> tempLines = new ArrayList<>();
        if (drawMode == 2) {
            // pageLineCount 0 means no page has been laid out yet. When maxLines equals it the
            // previous page is taken as a full visibleLineCount rows; otherwise pageLineCount is
            // used as that page's size and the title goes back to prevTitle.
            if (pageLineCount == 0) pageLineCount = visibleLineCount;
            if (maxLines == pageLineCount) {
                maxLines = visibleLineCount;
                pageLineCount = visibleLineCount;
            } else {
                maxLines = pageLineCount;
                title = prevTitle;
                atChapterStart = false;
            }

            // Sets pageStart and filePos to where the previous page begins; pageLineCount then
            // returns to a full page for later rewinds.
            rewindToPrevPage();
            if (pageLineCount != visibleLineCount) pageLineCount = visibleLineCount;
        } else {
            // A forward page begins where the last one ended.
            pageStart = filePos;
            maxLines = visibleLineCount;
        }

        atChapterStart = false;

        String strParagraph = "";
        while (tempLines.size() < maxLines && filePos < book.getTotalLength()) {
            byte[] paraBuf = readLine(filePos);
            if (paraBuf == null) break; // 处理空内容

            try {
                strParagraph = new String(paraBuf, book.getCharset());
                // Only on the first layout after the factory is made or a percentage seek: while
                // ClipboardHelper.isIgnorable accepts the text, reading restarts one byte further
                // on.
                if (firstLoad) {// 首次加载时跳过需忽略的行
                    while (ClipboardHelper.isIgnorable(strParagraph)) {
                        filePos++;
                        paraBuf = readLine(filePos);
                        strParagraph = new String(paraBuf, book.getCharset());
                    }
                    firstLoad = false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // filePos passes the whole line now; later steps move it back over whatever does not
            // fit.
            filePos += paraBuf.length;
            String trimmed = ClipboardHelper.trimBlank(strParagraph).trim();
            // Blank lines use up their bytes but add no rows; gaps between paragraphs come only
            // from blankLines spacer rows.
            if (trimmed.equals("\r\n") || trimmed.equals("\n") || trimmed.equals("")) {
                continue;
            }

            // 章节识别与处理
            boolean isChapterTitle = false;
            // Titles are tested only on lines under 30 characters; isChapterTitle gets filePos,
            // which now points just past this line.
            if (strParagraph.length() < 30 && isChapterTitle(strParagraph.trim(), filePos)) {
                // A title below rows already placed ends the page early: the cap shrinks to those
                // rows and filePos moves back over the title, so the next page starts with it.
                if (tempLines.size() > 0) {
                    // 回退到上一段
                    pageLineCount = tempLines.size();
                    maxLines = pageLineCount;
                    if (strParagraph.length() != 0) {
                        try {
                            if (letterSpacing != 0) {
                                strParagraph = strParagraph.replace("\u00A0", "");
                            }
                            // strParagraph still holds the decoded line without indent, so its
                            // re-encoded length equals the bytes just read when they round-trip.
                            filePos -= strParagraph.getBytes(book.getCharset()).length;
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                // 记录新章节标题
                prevTitle = title;
                title = ClipboardHelper.trimBlank(strParagraph);
                isChapterTitle = true;

            } // 页首段落且前一字节为换行-->加缩进
            else if (tempLines.size() == 0 && pageStart != 0 && fileBuffer.get((int) pageStart - 1) == 0x0a) {
                // The first row is indented only if the byte before pageStart is a line feed, so a
                // page starting mid-paragraph continues without an indent; the book's first line,
                // at pageStart 0, gets none.
                strParagraph = indent + ClipboardHelper.trimBlank(strParagraph);
            } // 非第一行-->加缩进
            else if (tempLines.size() != 0 && strParagraph.length() > 0) {
                // Every later paragraph on the page is indented.
                strParagraph = indent + ClipboardHelper.trimBlank(strParagraph);
            }

            // 段落内容分行
            strParagraph = addCharSpacing(strParagraph); // 处理字间距后的文本

            while (strParagraph.length() > 0) {
                // A rest made only of spacing ends the paragraph.
                String tmp = strParagraph.replaceAll("\u00A0", "").trim();
                if (TextUtils.equals(tmp, "")) {
                    strParagraph = "";
                    break;
                }
                while (strParagraph.startsWith("\u00A0")) strParagraph = strParagraph.replaceFirst("\u00A0", "");
                int breakPos = textPaint.breakText(strParagraph, true, textWidth, null);
                if (breakPos > strParagraph.length()) breakPos = strParagraph.length();
                String restChar = strParagraph.substring(breakPos);
                String line = strParagraph.substring(0, breakPos);
                int adjust = 0;
                // 清除结尾空格
                while (line.endsWith("\u00A0")) line = line.substring(0, line.length() - 1);

                // 跳过下一行开头的空格
                while (restChar.startsWith("\u00A0")) {
                    restChar = restChar.replaceFirst("\u00A0", "");
                    adjust++;
                }

                // 标点符号不放在行首
                if (restChar.length() > 0 && Pattern.compile("[\\p{P}]").matcher(String.valueOf(restChar.charAt(0))).matches()) {
                    line += restChar.charAt(0);
                    adjust++;
                }

                tempLines.add(line);
                strParagraph = strParagraph.substring(breakPos + adjust);

                // A full page stops mid-paragraph; the leftover is handled below.
                if (tempLines.size() >= maxLines) {
                    break; // 达到最大行数后跳出
                }
            } // end 内容排版

            // 处理章节分割线
            if (isChapterTitle) {
                // A title is followed by a null divider row and marks the page as a chapter start.
                tempLines.add(null);
                atChapterStart = true;
            }

            // 段落未排完，回退文件位置
            if (strParagraph.length() != 0) {
                // Text left over from a full page is re-encoded without the inserted spacing, and
                // filePos moves back by that many bytes so the next page resumes mid-paragraph.
                try {
                    if (letterSpacing != 0) {
                        strParagraph = strParagraph.replace("\u00A0", "");
                    }
                    filePos -= strParagraph.getBytes(book.getCharset()).length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (!isChapterTitle) {
                // 段落末尾空白处理
                for (int j = 0; j < blankLines; j++) {
                    // A completed paragraph that is not a title gets blankLines spacer rows.
                    tempLines.add("%%%%%%");
                }
            }
        } // end 内容加载(while)

        // After a chapter start pageLineCount keeps its earlier value; otherwise it records this
        // page's cap for the next backward layout.
        if (!atChapterStart) {
            pageLineCount = maxLines;
        }
        return tempLines;
    }

    // 读取指定位置之前的一行
    private byte[] readPrevLine(int endPosition) {
        // Returns the line that ends at endPosition: scans back past the line feed that ends it to
        // the feed before, and returns the bytes after that up to endPosition. In one-byte text
        // "ab\ncd\n" with endPosition 6 the scan skips the feed at 5, stops at the feed at 2, and
        // returns bytes 3..5, "cd\n". With no earlier feed the line starts at byte 0.
        int controlCount; // 处理字符
        int startPosition;

        switch (book.getCharset()) {
            case "UTF-16LE":
                startPosition = endPosition - 2; // 跳过上一行末尾的换行符
                for (; startPosition > 0; --startPosition) {
                    byte temp0 = fileBuffer.get(startPosition);
                    byte temp1 = fileBuffer.get(startPosition + 1);

                    if (startPosition - endPosition > 3000) {
                        break;
                    } else if (temp0 == 0x0a && temp1 == 0x00 && startPosition != endPosition - 2) {
                        startPosition += 2; // 跳过换行符即为本行起始位置
                        break;
                    }
                }
                break;
            case "UTF-16BE":
                startPosition = endPosition - 2; // 跳过上一行末尾的换行符
                for (; startPosition > 0; --startPosition) {
                    byte temp0 = fileBuffer.get(startPosition);
                    byte temp1 = fileBuffer.get(startPosition + 1);

                    if (startPosition - endPosition > 3000) {
                        break;
                    } else if (temp0 == 0x00 && temp1 == 0x0a && startPosition != endPosition - 2) {
                        startPosition += 2; // 跳过换行符即为本行起始位置
                        break;
                    }
                }
                break;
            default:
                startPosition = endPosition - 1; // 跳过上一行末尾的换行符
                for (; startPosition > 0; --startPosition) {
                    byte temp0 = fileBuffer.get(startPosition);
                    if (startPosition - endPosition > 3000) {
                        break;
                    } else if (temp0 == 0x0a && startPosition != endPosition - 1) {
                        startPosition += 1;
                        break;
                    }

                }
                break;
        }
        // An endPosition of 0 or 1 can leave the start below 0; it is clamped to 0, giving an
        // empty or one-byte line.
        if (startPosition < 0) startPosition = 0;
        controlCount = endPosition - startPosition;
        byte[] buffer = new byte[controlCount];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = fileBuffer.get(startPosition + i);
        }
        return buffer;
    }

    /**
     * Builds lineBuffer as previous page (none at the start of the book), current page, then next
     * page. prevLineCount is the index where the current page starts, and currentLineIndex is its
     * last index. The order matters: the backward layout leaves filePos at the current page's start
     * for the next call.
     */
    private void fillLineBuffer() {
        if (lineBuffer == null) {
            lineBuffer = new ArrayList<>();
        } else {
            lineBuffer.clear();
        }
        // 加载上一页缓冲. At the start of the book there is none, and filePos, which readTextChunk
        // moved on, is put back to the start as the backward layout would do.
        if (pageStart != 0) lineBuffer.addAll(layoutLines(2));
        else filePos = pageStart;
        long tempPageStart = pageStart;
        prevLineCount = lineBuffer.size();
        lines = layoutLines(1);
        // 当前页
        lineBuffer.addAll(lines);
        currentLineIndex = lineBuffer.size() - 1;
        // 加载下一页缓冲
        lineBuffer.addAll(layoutLines(1));
        // Forward layouts overwrite pageStart, so it is put back to where lineBuffer begins: the
        // position that updateScroll counts from and lays earlier pages out before.
        pageStart = tempPageStart;
    }

    /**
     * 根据滚动偏移量拼接行——由画线调用
     */
    private int rebuildVisibleLines() {
        // 确保行数充足
        if (lines.size() < visibleLineCount) {
            // Tops the window up to a full page with the rows after currentLineIndex, laying one
            // more page into the buffer when the next row lies past its end; pageStart is saved
            // because forward layout overwrites it.
            for (int i = lines.size(); i < visibleLineCount; i++) {
                // 检查缓冲区是否需要加载
                if (currentLineIndex > lineBuffer.size() - 2) {
                    long tempPageStart = pageStart;
                    lineBuffer.addAll(layoutLines(1));
                    pageStart = tempPageStart;
                }
                lines.add(lineBuffer.get(++currentLineIndex));
            }
        }

        DebugLog.debug("BookPageFactory", "" + dragOffset);

        // 计算偏移量和行索引
        int offsetAmount = dragOffset + scrollOffset;
        int offsetLines = offsetAmount / (textSize +lineSpacing);

        int start, end; // 直接使用最终边界行索引

        // With rows of 60, lineSpacing 20, prevLineCount 20 and currentLineIndex 40: 130 gives 2
        // rows, start 19 and end 38; -130 gives -2 rows, since division truncates toward zero,
        // start 22 and end 41. A remainder over lineSpacing adds a row at the top or bottom,
        // matching the shift drawPage applies.
        if (offsetAmount > 0) {
            // 向上滚动
            start = prevLineCount - (offsetLines - 1);
            end = currentLineIndex - offsetLines;
            // 边界处理：像素余数超过行距时多显示一行
            int pixelOffset = Math.abs(offsetAmount % (textSize + lineSpacing));
            if (pixelOffset > lineSpacing) start--;
        } else {
            // 向下滚动
            start = prevLineCount - offsetLines;
            end = currentLineIndex - (offsetLines + 1);
            // 边界处理优化
            int pixelOffset = Math.abs(offsetAmount % (textSize + lineSpacing));
            if (pixelOffset > lineSpacing) end++;
        }

        // 确保索引有效
        start = start < 0 ? 0 : start;
        // The window is clamped to the buffer; end is exclusive in the loop below.
        end = end > lineBuffer.size() - 1 ? lineBuffer.size() - 1 : end;

        // 构建可见行
        lines.clear();
        for (int i = start; i < end; i++) {
            lines.add(lineBuffer.get(i));
        }

        // drawPage turns this into the sub-row pixel shift.
        return offsetAmount;
    }

    /**
     * 从当前页起始位置向前回退一页，用于上一页
     */
    private void rewindToPrevPage() {
        // Walks backward paragraph by paragraph from pageStart, wrapping each as layoutLines would
        // and counting rows, until pageLineCount rows are covered or the book start is reached,
        // then sets pageStart and filePos to where that page would begin. Blank lines are stepped
        // over, a title counts as one row and stops the walk, and every other paragraph also
        // counts blankLines spacer rows.
        String strParagraph = "";
        String restString = "";
        Vector<String> strLines = new Vector<>();
        byte[] paraBuffer;
        int breakPos;
        boolean isChapterBegin;
        int lineCount = 0;

        if (pageStart >= 0) {
            while (lineCount < pageLineCount && pageStart > 0) {
                strLines.clear();
                paraBuffer = readPrevLine((int) pageStart);
                try {
                    strParagraph = new String(paraBuffer, book.getCharset());
                } catch (UnsupportedEncodingException e) {
                    Log.e("BookPageFactory", "pageUp->转换编码失败", e);
                }
                String trimmed = ClipboardHelper.trimBlank(strParagraph).trim();
                if (trimmed.equals("\r\n") || trimmed.equals("\n") || trimmed.equals("")) {
                    pageStart -= paraBuffer.length;
                    continue;
                }

                // 章节识别处理
                isChapterBegin = false;
                // pageStart still points just past this line, as isChapterTitle expects. When the
                // title is exactly the last row needed and the current page opens a chapter, the
                // page begins at the title.
                if (strParagraph.length() < 30 && isChapterTitle(strParagraph.trim(), pageStart)) {
                    lineCount++;
                    if (lineCount == pageLineCount && atChapterStart) {
                        pageStart -= paraBuffer.length;
                        filePos = pageStart;
                        return;
                    }
                    isChapterBegin = true;
                    // 章节首才记录标题
                    if (atChapterStart) {
                        title = ClipboardHelper.trimBlank(strParagraph);
                    }
                } else if (strParagraph.length() > 0) {
                    // restString is whatever trimBlank removed; its bytes are added back if the
                    // page turns out to start inside this paragraph.
                    String content = ClipboardHelper.trimBlank(strParagraph);
                    restString = strParagraph.replace(content, "");
                    strParagraph = addCharSpacing(indent + content);
                }
                // pageStart now sits at the start of this paragraph.
                pageStart -= paraBuffer.length;

                // 超出一页时，已排好的行数
                int overflowIndex = 0;
                while (strParagraph.length() > 0) {
                    if (TextUtils.equals(strParagraph.replaceAll("\u00A0", "").trim(), "")) {
                        strParagraph = "";
                        break;
                    }
                    while (strParagraph.startsWith("\u00A0"))
                        strParagraph = strParagraph.replaceFirst("\u00A0", "");
                    // Rows are counted as they are made, with the same wrap rules as layoutLines.
                    lineCount++;
                    breakPos = textPaint.breakText(strParagraph, true, textWidth, null); // 将宽度转换为像素
                    if (breakPos > strParagraph.length()) breakPos = strParagraph.length();
                    String restChar = strParagraph.substring(breakPos);
                    String line = strParagraph.substring(0, breakPos);
                    int adjust = 0;
                    // 清除结尾空格
                    while (line.endsWith("\u00A0")) line = line.substring(0, line.length() - 1);

                    // 跳过下一行开头的空格
                    while (restChar.startsWith("\u00A0")) {
                        restChar = restChar.replaceFirst("\u00A0", "");
                        adjust++;
                    }

                    // 标点符号不放在行首
                    if (restChar.length() > 0 && Pattern.compile("[\\p{P}]").matcher(String.valueOf(restChar.charAt(0))).matches()) {
                        line += restChar.charAt(0);
                        adjust++;
                    }

                    strLines.add(line);
                    strParagraph = strParagraph.substring(breakPos + adjust);
                    // When the count reaches the page size with text still left, overflowIndex
                    // records how many rows of this paragraph had been made; the loop still wraps
                    // the rest.
                    if (lineCount == pageLineCount) {
                        if (strParagraph.length() <= 0) {
                            break;
                        }
                        overflowIndex = strLines.size();
                    }
                }

                // Counting backward, the page holds this paragraph's last overflowIndex rows, so
                // the rows before them are joined without spacing and indent, restString is
                // prefixed, and pageStart moves forward by their byte length. Example: 10 rows
                // counted, a page of 12, a paragraph of 5 rows: the count reaches 12 after 2 rows,
                // so the first 3 rows are skipped.
                if (overflowIndex != 0) {
                    String tmp = "";
                    for (int j = 0; j < strLines.size() - overflowIndex; j++) {
                        tmp += strLines.get(j);
                    }
                    try {
                        if (!TextUtils.equals(tmp, "")) {
                            if (letterSpacing != 0) {
                                tmp =  tmp.replace("\u00A0", "");
                            }
                            tmp =  tmp.replace(indent, "");
                            pageStart += (restString + tmp).getBytes(book.getCharset()).length;
                        }
                        filePos = pageStart;
                        return;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (!isChapterBegin) {
                    // 段落末尾空行计入行数
                    lineCount += blankLines;
                }

                // A title ends the walk, so the page found begins at the nearest title behind it.
                if (isChapterBegin) {
                    if (atChapterStart) {
                        filePos = pageStart;
                        pageStart = filePos;
                    }
                    break;
                }
            }
            // Forward layout continues from the new start.
            filePos = pageStart;
        } else {
            // A negative pageStart restarts at the beginning of the book.
            filePos = 0;
            pageStart = 0;
        }
    }

    /**
     * Reads up to 50 lines forward from filePos, each trimmed, indented and ended with a newline,
     * stopping once the text passes 700 characters; filePos moves past every line read.
     */
    private StringBuffer readTextChunk() {
        byte[] buffer;
        // 读取的最大行数
        int maxReadLines = 50;
        StringBuffer allText = new StringBuffer();
        // 遍历读取的最大行数
        for (int i = 0; i < maxReadLines; i ++) {
            buffer = readLine(filePos);
            if (buffer == null) continue;
            filePos += buffer.length;
            // 转换编码和对应缩进
            try {
                allText.append(indent).append(new String(buffer, book.getCharset()).trim()).append("\n");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (allText.length() > 700) break;
        }
        return allText;
    }

    /**
     * Takes the size from the whole screen rather than the constructor's view size, recomputes the
     * text area, row count and bookmark flag, then lays out again and redraws from pageStart.
     */
    public void recalculateLayout() {
        viewWidth = DisplayUtils.getScreenWidth(context);
        viewHeight = DisplayUtils.getScreenHeight(context);
        // 重新计算书签图标的位置和大小
        int bookMarkSize = DisplayUtils.dpToPx(context, 17f);
        contentHeight = viewHeight - topMargin - statusBarHeight;
        textWidth = viewWidth - paddingX * 2;
        visibleLineCount = contentHeight / (textSize + lineSpacing) - 1;

        bookmarkPath = new Path();
        bookmarkPath.moveTo(viewWidth - 20 - bookMarkSize, 0);
        bookmarkPath.lineTo(viewWidth - 20 - bookMarkSize, bookMarkSize * 7 / 4);
        bookmarkPath.lineTo(viewWidth - 20 - bookMarkSize / 2, bookMarkSize * 7 / 4 * 3 / 4);
        bookmarkPath.lineTo(viewWidth - 20, bookMarkSize * 7 / 4);
        bookmarkPath.lineTo(viewWidth - 20, 0);
        bookmarkRect = new RectF(viewWidth - 20 - bookMarkSize, 0, viewWidth - 20, bookMarkSize * 7 / 4);

        // 重新分页并绘制当前页面
        refreshFromPos();
    }

    /**
     * 翻到指定进度
     * @param progress 百分比
     */
    public void seekToPercent(double progress) {
        // firstLoad makes the next layout skip ignorable text at the new position, which can fall
        // anywhere inside a line.
        firstLoad = true;
        title = null;
        // 12.5 percent of a 1,000,000-byte book gives offset 125000; the cast drops any fraction.
        filePos = (long) (book.getTotalLength() * progress / 100.0); //跳到指定位置，并redraw
        pageStart = filePos;
        lines.clear();
        refreshView();
    }

    // 复制模式初始化
    public void startCopyMode(float x, float y) {
        // Set first, so the copy menu is drawn with the new selection.
        selectionChanged = true;
        // 触摸点需在正文区域内
        if (x < paddingX
                || x > viewWidth - paddingX
                || y < statusBarHeight + lineSpacing + textSize
                || y > viewHeight - topMargin - lineSpacing - textSize) {
            return;
        }
        if (copyModeValues == null) {
            copyModeValues = new HashMap<>();
        }
        // Approximate cell width of one character with its spacing: textSize 40 and spacing 1 give
        // 40 + 10 = 50.
        int charWidth = textSize + letterSpacing * textSize / 4;
        // 找到触摸事件发生的行和列
        int line = (int) ((y - statusBarHeight) / (textSize + lineSpacing));
        int column = (int) ((x - paddingX) / charWidth) * (letterSpacing + 1) - letterSpacing;
        // 特殊处理,Y值在文章标题和文章内容之间时
        if (atChapterStart && line == 1) {
            return;
        }

        // 行号限制在有效范围内
        if (line > lines.size()) {
            line = lines.size();
        } else if (line < 1) {
            line = 1;
        }
        // Rows outside the page were clamped to the first or last; a null divider or empty row
        // cancels the selection.
        String lineStr = lines.get(line - 1);
        if (TextUtils.isEmpty(lineStr)) {
            return;
        }
        // 触摸点超出该行文字时不开启
        int length = lineStr.length();
        // A touch past the end of the row's text starts no selection.
        if (length < column) {
            return;
        }
        // One character spans spacing + 1 string positions, so the first selection covers one
        // character at the row end or near the right edge, and two elsewhere.
        int charColumns = letterSpacing + 1;
        int endColumn;
        // 在行尾或靠近右边界时只选一个字
        if (length == column) {
            endColumn = column + charColumns;
        } else if (paddingX + charWidth * column > viewWidth - paddingX - textSize) {
            endColumn = column + charColumns;
        } else {
            endColumn = column + charColumns * 2;
        }
        // 符合要求再开启复制模式
        copyMode = true;
        // 记录起始坐标
        copyModeValues.put("copy_mode_start_line", line);
        copyModeValues.put("copy_mode_start_column", column);
        copyModeValues.put("copy_mode_end_line", line);
        copyModeValues.put("copy_mode_end_column", endColumn);

        // 更新页面
        drawPage(1);
        imageView.invalidate();
    }

    // 移动复制手柄活动
    public void moveCopyHandle(float x, float y, boolean isActionUp) {
        // The first event of a drag copies the current ends into the *_temp keys; later events add
        // their deltas to those, so x and y are distances from where the drag began, not screen
        // positions.
        if (copyModeValues.get("copy_mode_start_line_temp") == null) {
            // 记录拖动开始时的位置
            copyModeValues.put("copy_mode_start_line_temp", copyModeValues.get("copy_mode_start_line"));
            copyModeValues.put("copy_mode_start_column_temp", copyModeValues.get("copy_mode_start_column"));
            copyModeValues.put("copy_mode_end_line_temp", copyModeValues.get("copy_mode_end_line"));
            copyModeValues.put("copy_mode_end_column_temp", copyModeValues.get("copy_mode_end_column"));
        }
        // 计算滑动的距离
        int lineStep = (int) (y / (textSize + lineSpacing));
        int charWidth = (textSize + letterSpacing * textSize / 4);
        int columnStep = (int) (x / charWidth) * (letterSpacing + 1);
        // 更新起始行
        if (activeHandle == 0) {
            // activeHandle 0 moves the start, 1 the end, and any other value neither.
            copyModeValues.put("copy_mode_start_line", copyModeValues.get("copy_mode_start_line_temp") + lineStep);
            copyModeValues.put("copy_mode_start_column", copyModeValues.get("copy_mode_start_column_temp") + columnStep);
        } else if (activeHandle == 1) {
            // 更新终止行
            copyModeValues.put("copy_mode_end_line", copyModeValues.get("copy_mode_end_line_temp") + lineStep);
            copyModeValues.put("copy_mode_end_column", copyModeValues.get("copy_mode_end_column_temp") + columnStep);
        }
        // 确保拖动手柄不会相互“穿过”，即终点必须在起点之后
        if (copyModeValues.get("copy_mode_start_line") > copyModeValues.get("copy_mode_end_line")) {
            // 如果拖动后起点在终点之后，则自动将该点与终点位于同一行
            if (activeHandle == 0) {
                copyModeValues.put("copy_mode_start_line", copyModeValues.get("copy_mode_end_line"));
            } else if (activeHandle == 1) {
                copyModeValues.put("copy_mode_end_line", copyModeValues.get("copy_mode_start_line"));
            }
        }
        // 如果用户提起手指，则更新页面数据
        if (isActionUp) {
            // Release drops the saved ends, so the next drag starts from the new ones, and turns
            // the menu back on.
            copyModeValues.remove("copy_mode_start_line_temp");
            copyModeValues.remove("copy_mode_start_column_temp");
            copyModeValues.remove("copy_mode_end_line_temp");
            copyModeValues.remove("copy_mode_end_column_temp");
            activeHandle = -1;
            selectionChanged = true;
        } else if (selectionChanged) {
            // 正在移动手柄，隐藏选择菜单
            selectionChanged = false;
        }
        // 重新绘制页面
        drawPage(1);
        imageView.invalidate();
    }

    // 设置字间距
    public void setLetterSpacing(int spacing) {
        // Takes effect on the next layout; rows already laid out keep the old spacing.
        this.letterSpacing = spacing;
    }

    public void seekToPosition(long position) {
        // Jumps to a byte offset and redraws from there; lines must exist, as openBook creates it.
        pageStart = position;
        filePos = pageStart;
        lines.clear();
        refreshView();
    }

    public void attachBitmap(Bitmap bitmap, ImageView imageView) {
        // A null bitmap keeps the previous canvas and view.
        if (bitmap != null) {
            canvas = new Canvas(bitmap);
            this.imageView = imageView;
            this.imageView.setImageBitmap(bitmap);
        }
    }

    public void drawBackground(Canvas canvas, int w, int h) {
        // Outlines the given area with the 6 px gray stroke on the canvas passed in, not the page
        // canvas.
        canvas.drawRect(0, 0, w, h, strokePaint);
    }

    public void setTypeface(Typeface typeface) {
        // Redraws without invalidating the view; in paged mode the current rows are reused as they
        // are.
        textPaint.setTypeface(typeface);
        if (lines != null) {
            drawPage(1);
        }
    }

    /**
     * 给出了一个bookInfo对象，他会负责加载阅读的一切功能；包括 进度，分页，文本获取
     * 此函数类似打开文件
     */
    public void openBook(BookInfo book) throws IOException {
        // Rejects a progress over 100 or a read position outside 0..totalLength with
        // RuntimeException before any state changes.
        if (book.getProgress() > 100f) throw new RuntimeException("progress can not more than 1");
        if (book.getReadPosition() < 0) throw new RuntimeException("begin must more than 0");
        if (book.getReadPosition() > book.getTotalLength()) throw new RuntimeException("begin can not be more than 0 totalLength");
        this.book = book;
        long begin = this.book.getReadPosition();

        // 加载书名
        bookName = book.getBookName();

        // 文件打开
        File blockFile = new File(this.book.getPath()); // 书籍文件路径
        // The whole file is mapped read-only; the mapping stays valid once the file is closed.
        // Every read goes through this buffer, and totalLength must not exceed the file size.
        try (RandomAccessFile file = new RandomAccessFile(blockFile, "r")) {
            fileBuffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, this.book.getTotalLength());
        }

        // A missing or empty charset is detected and written to the book row whose book_path
        // matches, in column book_place1.
        if (TextUtils.isEmpty(this.book.getCharset())) {
            // 检测文件编码
            this.book.setCharset(detectEncoding(new File(this.book.getPath())));
            // 更新数据库
            ContentValues values = new ContentValues();
            values.put("book_place1", this.book.getCharset());
            int update_result = context.getContentResolver().update(TxtReaderContentProvider.BookUris.CONTENT_URI, values, "book_path = ?", new String[]{this.book.getPath()});
            DebugLog.debug("dev", "update result = " + update_result);
        }

        // Reading starts at the stored position; scrollPos starts there too for scroll-mode
        // progress.
        pageStart = begin;
        scrollPos = pageStart;
        filePos = pageStart;
        lines = new ArrayList<>();
        // Scroll mode needs lineBuffer before the first draw; readTextChunk moves filePos, and
        // fillLineBuffer resets it before laying out.
        if (pageMode == 1) {
            // 在打开时缓存整段文本
            allText = readTextChunk();
            // 构建行缓冲区
            fillLineBuffer();
        }
    }

    /**
     * Maps the file and settles the charset without range checks, drawing or saving, and starts at
     * offset 0 so buildChapterIndex scans from the beginning; returns this for chaining.
     */
    public BookPageFactory openBookLazy(BookInfo book) throws IOException {
        this.book = book;

        // 初始化文件
        File blockFile = new File(this.book.getPath()); // 书籍文件路径
        try (RandomAccessFile file = new RandomAccessFile(blockFile, "r")) {
            fileBuffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, this.book.getTotalLength());
        }
        if (book.getCharset() == null) book.setCharset(detectEncoding(new File(book.getPath())));
        pageStart = 0;
        filePos = pageStart;
        return this;
    }

    // 构建章节索引
    public String buildChapterIndex() {
        // Scans lines forward from filePos and returns titles as "title%%%%%%offset" entries
        // joined by "~~~~~~", the offset being where the title line starts, for example
        // "T1%%%%%%0~~~~~~T2%%%%%%5120". filePos is left at the end of the book or where the scan
        // gave up.
        byte[] buffer;
        // 已读取的非空段落数
        int readCount = 0;

        StringBuilder chapterInfo = new StringBuilder();
        while (true) {
            // 前200段内未找到章节则停止，找到章节后读到文件末尾
            if (readCount < 200) {
                readCount++;
            } else if (chapterInfo.toString().equals("")) {
                break;
            }

            if (filePos == book.getTotalLength()) {
                break;
            }
            buffer = readLine(filePos);
            if (buffer == null) {
                continue;
            } else {
                filePos += buffer.length;
            }
            String paragraph = "";
            try {
                paragraph = new String(buffer, book.getCharset()).trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (TextUtils.equals(paragraph, "\n\r") || TextUtils.equals(paragraph, "\n") || TextUtils.equals(paragraph, "")) {
                // Blank lines are not counted toward the 200.
                readCount--;
                continue;
            }
            // 章节识别处理
            if (paragraph.length() < 30) {
                // filePos already points past this line, so filePos - buffer.length is where the
                // title starts.
                if (isChapterTitle(paragraph, filePos)) {
                    if (!chapterInfo.toString().equals("")) {
                        chapterInfo.append("~~~~~~");
                    }
                    // 剔除排版和存储原因导致的首尾空格
                    paragraph =  ClipboardHelper.trimBlank(paragraph);
                    // 章节标题 + 章节起始字节位置
                    chapterInfo.append(paragraph).append("%%%%%%").append(filePos - buffer.length);
                }
            }
        }
        return chapterInfo.toString();
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        // Row count example: contentHeight 2000, text 40 and spacing 20 give 2000 / 60 - 1 = 32.
        // Nothing is laid out again until the next redraw.
        this.textSize = textSize;
        textPaint.setTextSize(this.textSize);
        visibleLineCount = contentHeight / (textSize + lineSpacing) - 1;
    }

    // 获取字间距
    public int getLetterSpacing() {
        return letterSpacing;
    }

    public void setPaddingX(int mPaddingX) {
        // Sets textWidth, which wrapping needs: padding 30 on a 1080 px view leaves 1020.
        this.paddingX = mPaddingX;
        textWidth = viewWidth - paddingX * 2;
        visibleLineCount = contentHeight / (textSize + lineSpacing) - 1;
    }

    // 获取行距
    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
        visibleLineCount = contentHeight / (textSize + lineSpacing) - 1;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        // Used from the next drawPage on, for the background, the scroll masks and the button
        // labels.
        this.backgroundColor = backgroundColor;
    }

    // 获取字体颜色
    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        textPaint.setColor(textColor);
    }

    /**
     * Folds a finished drag into the lineBuffer pointers, tops the buffer up at either end and
     * recomputes scrollPos.
     */
    public void updateScroll() {
        // The whole rows of drag plus the previous remainder move the pointers, and scrollOffset
        // keeps what is left. Example: drag 110, previous 0, row 60 gives lineChangeCount 1 and
        // scrollOffset 50.
        int lineChangeCount = (dragOffset + scrollOffset) / (textSize + lineSpacing); // 滑动的行数

        // A positive total pulled earlier rows into view, so both pointers move back; a remainder
        // over lineSpacing keeps one more row, as rebuildVisibleLines does.
        if (dragOffset + scrollOffset > 0) {
            prevLineCount = prevLineCount - (lineChangeCount + 1);
            this.currentLineIndex = this.currentLineIndex - lineChangeCount;
            // 像素余数超过行距时多显示一行
            if (Math.abs(dragOffset % (textSize + lineSpacing)) > lineSpacing) {
                prevLineCount++;
            }
        } else {
            prevLineCount = prevLineCount - lineChangeCount;
            this.currentLineIndex = this.currentLineIndex - (lineChangeCount - 1);
            if (Math.abs(dragOffset % (textSize + lineSpacing)) > lineSpacing) {
                this.currentLineIndex--;
            }
        }
        scrollOffset = (dragOffset + scrollOffset) % (lineSpacing + textSize); // 余数,像素偏移量

        // 上方缓冲不足时，向前加载一页
        if (prevLineCount <= 5) {
            // layoutLines(2) lays out the page before pageStart and leaves pageStart at its start,
            // so lineBuffer still begins at pageStart after prepending; filePos is put back
            // because that layout moved it, and both pointers shift by the rows added.
            if (pageStart != 0) {
                long temp = filePos;
                filePos = pageStart;
                List<String> newLines = layoutLines(2);
                lineBuffer.addAll(0, newLines);
                filePos = temp;
                // 更新指针（位置不变，向后移动）
                prevLineCount += newLines.size();
                this.currentLineIndex += newLines.size();
            }
        }

        // Forward top-up only while text remains; pageStart is saved because forward layout
        // overwrites it.
        if (this.filePos < this.book.getTotalLength()) {
            // 下方缓冲不足时，加载下一页
            if (this.currentLineIndex >= lineBuffer.size() - 5) {
                // 加载下一页内容
                long tempPageStart = pageStart;
                List<String> newLines = layoutLines(1);
                lineBuffer.addAll(newLines);
                pageStart = tempPageStart;
            }
        }

        // scrollPos is where the first shown row starts in the file. lineBuffer begins at pageStart,
        // so the rows before prevLineCount are found one after another in the book's text from
        // there, without the separator and spacer rows, the indent and the inserted spacing.
        byte[] laid = new byte[(int) (filePos - pageStart)];
        for (int i = 0; i < laid.length; i++) {
            laid[i] = fileBuffer.get((int) pageStart + i);
        }
        try {
            String text = new String(laid, book.getCharset());
            int end = 0;
            for (int i = 0; i < prevLineCount; i++) {
                String row = lineBuffer.get(i);
                if (row == null || row.equals("%%%%%%")) continue;
                row = row.replace("\u00A0", "").replace(indent, "");
                // indexOf searches on from the last match, so repeated rows are matched in order,
                // and a row not found leaves the end where it was. Rows "ab" and "cd" in
                // "ab\ncd\nef" end at 5, and scrollPos becomes pageStart plus the bytes of
                // "ab\ncd".
                int found = text.indexOf(row, end);
                if (found >= 0) end = found + row.length();
            }
            scrollPos = pageStart + text.substring(0, end).getBytes(book.getCharset()).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The drag is now folded in; the next redraw must not apply it again.
        dragOffset = 0;
    }

    public void redraw() {
        // Clearing lines forces a fresh forward layout from filePos; the view is not invalidated
        // here.
        lines.clear();
        drawPage(1);
    }

    public void redrawBackward() {
        // Clearing lines forces a backward layout, which draws the page before the current one.
        lines.clear();
        drawPage(2);
    }

    public void prevPage() {
        // Jumps to the start of the previous chapter when chapters or titles exist; the condition
        // groups as (chapters non-empty) || title != null || prevTitle != null. Walking back line
        // by line from pageStart, the first title met is skipped unless the page itself opens a
        // chapter, and the next one found is laid out forward and drawn.
        if (chapters != null && chapters.size() != 0 || title != null || prevTitle != null) {
            int end = 1;
            if (atChapterStart) {
                atChapterStart = false;
                end = 0;
            }

            String strParagraph = "";
            byte[] buffer;
            while (pageStart > 0) {
                buffer = readPrevLine((int) pageStart);
                try {
                    strParagraph = new String (buffer, book.getCharset());
                } catch (UnsupportedEncodingException e) {
                    Log.e("BookPageFactory", "pageUp->转换编码失败", e);
                }
                // 章节处理
                if (strParagraph.length() < 30 && isChapterTitle(strParagraph.trim(), pageStart)) {
                    // 跳过当前章节标题，停在上一个章节标题
                    if (end != 1) {
                        pageStart -= buffer.length;
                        filePos = pageStart;
                        lines.clear();
                        maxLines = visibleLineCount;
                        lines = layoutLines(1);
                        drawPage(1);
                        return;
                    } else {
                        end = 0;
                    }
                }
                pageStart -= buffer.length;
            }
        }
        // 没有目录或已到开头时，按1%的幅度后退
        double progress = getProgress();
        seekToPercent(getProgress() > 1 ? progress - 1 : 0);
    }

    public void nextPage() {
        // Without chapters or titles, steps forward one percent, for example 37.4 to 38.4, capped
        // at 100. Otherwise lays out page after page until one opens with a chapter title, which
        // is when layoutLines leaves atChapterStart set, or the book ends, then draws it.
        if (chapters == null || chapters.size() == 0) {
            if (title == null && prevTitle == null) {
                double progress = getProgress();
                seekToPercent(getProgress() < 99 ? progress + 1 : 100);
                return;
            }
        }
        atChapterStart = false;
        while (!atChapterStart) {
            lines.clear();
            lines = layoutLines(1);
            if (filePos == book.getTotalLength()) break;
        }
        drawPage(1);
    }

    // 获取当前进度百分比
    public double getProgress() {
        // Percent of the book's bytes before the reading point: scrollPos in scroll mode,
        // otherwise filePos, the end of the laid-out page; 250000 of 1000000 gives 25.0. No book
        // or an empty one gives 0.
        double progress = 0;
        if (book != null) {
            if (book.getTotalLength() != 0) {
                if (pageMode == 1) {
                    // 滚动模式按滚动位置来计算
                    progress = (double) scrollPos / book.getTotalLength() * 100;
                } else {
                    progress = (double) filePos / book.getTotalLength() * 100;
                }
            }
        }
        return progress;
    }

    public int getPaddingX() {
        return paddingX;
    }

    public void refreshView() {
        // Redraws with whatever lines holds; an empty list is laid out forward from filePos first.
        if (book != null) {
            drawPage(1);
            if (imageView != null) imageView.invalidate();
        }
    }

    public void refreshFromPos() {
        // Lays out again from pageStart, as after a size or font change; the view is invalidated
        // unchecked, so attachBitmap must have run.
        if (book != null) {
            filePos = pageStart;
            if (lines != null) lines.clear();
            drawPage(1);
            imageView.invalidate();
        }
    }

    public long getReadPosition() {
        long readPos;
        // The offset to save: the first shown row in scroll mode, the page start otherwise.
        if (pageMode == 1) {
            readPos = scrollPos;
        } else {
            readPos = pageStart;
        }
        return readPos;
    }

    public boolean isAtEnd() {
        // True once layout has consumed the last byte of the book.
        return filePos == book.getTotalLength();
    }

    public String getPageKey() {
        // Built from the first row, or the third on a page opening a chapter to pass the title and
        // divider; spacing and spacer markers are removed and the read position is appended after
        // "%%%%%%", for example "ab%%%%%%1234".
        String key;
        // 章节首页跳过标题和分割线，取正文行
        if (atChapterStart && lines.size() > 2) {
            key = lines.get(2);
        } else {
            key = lines.get(0);
        }
        key = key.replace("\u00A0", "");
        key =  key.replaceAll("%%%%%%", "");
        key = key + "%%%%%%";
        return key + getReadPosition();
    }
}
