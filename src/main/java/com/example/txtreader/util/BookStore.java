package com.example.txtreader.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable;
import com.example.txtreader.model.TxtReaderContentProvider.BookUris;

import java.io.File;
import java.util.List;

/**
 * Reads and writes shelf rows.
 */
public class BookStore
{
    private static final String BY_PATH = "book_path = ?";
    /** Separates the fields of one bookmark, as ReadActivity.loadChaptersAndMarks splits them. */
    private static final String FIELD_SEPARATOR = "%%%%%%";
    /** Separates bookmarks. */
    private static final String ENTRY_SEPARATOR = "~~~~~~";

    /** The shelf row's columns that fromRow reads, in its order. */
    public static final String[] SHELF_COLUMNS = {
            "book_name",
            "book_path",
            "book_progress",
            "book_summary",
            "current_chapter_title",
            "book_length",
            "book_place1",
            "book_buf_begin"
    };

    /**
     * Returns the shelf's record for path, first putting the file on the shelf when it is not
     * there, and marks the book as opened (if_opened = 1) in BookTable. Returns null when the path
     * is null, or when the book is not on the shelf and the path is not an existing file.
     */
    public static BookInfo getOrCreate(String path, ContentResolver resolver)
    {
        if (path == null)
            return null;
        String[] args = {path};
        BookInfo book = null;
        Cursor cursor = resolver.query(BookUris.CONTENT_URI, SHELF_COLUMNS, BY_PATH, args, null);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                    book = fromRow(cursor);
            }
            finally
            {
                cursor.close();
            }
        }

        if (book == null)
        {
            File file = new File(path);
            if (!file.isFile())
                return null;
            String name = file.getName();
            if (name.regionMatches(true, name.length() - 4, ".txt", 0, 4))
                name = name.substring(0, name.length() - 4);
            book = new BookInfo(name, path, file.length(), null, "");

            ContentValues values = new ContentValues();
            values.put("book_path", path);
            values.put("book_name", name);
            values.put("book_length", book.getTotalLength());
            values.put("book_progress", 0d);
            values.put("last_read_time", System.currentTimeMillis());
            resolver.insert(BookUris.CONTENT_URI, values);
        }

        ContentValues opened = new ContentValues();
        opened.put("if_opened", 1);
        resolver.update(BookTable.CONTENT_URI, opened, BY_PATH, args);
        return book;
    }

    /** The book at the cursor's row, which holds SHELF_COLUMNS; a null summary reads as "". */
    public static BookInfo fromRow(Cursor cursor)
    {
        BookInfo book = new BookInfo();
        book.setBookName(cursor.getString(0));
        book.setPath(cursor.getString(1));
        book.setProgress(cursor.getDouble(2));
        book.setSummary(cursor.isNull(3) ? "" : cursor.getString(3));
        book.setCurrentTitle(cursor.getString(4));
        book.setTotalLength(cursor.getLong(5));
        book.setCharset(cursor.getString(6));
        book.setReadPosition(cursor.getLong(7));
        return book;
    }

    /**
     * Writes the book's shelf row from its fields: updates the row for its path, or inserts one
     * (with last_read_time now) when there is none.
     */
    public static void save(BookInfo book, ContentResolver resolver)
    {
        if (book == null || book.getPath() == null)
            return;
        ContentValues values = new ContentValues();
        values.put("book_name", book.getBookName());
        values.put("book_length", book.getTotalLength());
        values.put("book_progress", book.getProgress());
        values.put("book_summary", book.getSummary());
        values.put("current_chapter_title", book.getCurrentTitle());
        values.put("book_place1", book.getCharset());
        values.put("book_buf_begin", book.getReadPosition());
        if (resolver.update(BookUris.CONTENT_URI, values, BY_PATH, new String[]{book.getPath()}) <= 0)
        {
            values.put("book_path", book.getPath());
            values.put("last_read_time", System.currentTimeMillis());
            resolver.insert(BookUris.CONTENT_URI, values);
        }
    }

    /**
     * Stores the bookmarks in the shelf row's book_marks: each entry's fields joined by "%%%%%%",
     * entries joined by "~~~~~~". A null or empty list stores an empty string.
     */
    public static void saveMarks(Context context, String path, List<String[]> marks)
    {
        if (path == null)
            return;
        StringBuilder text = new StringBuilder();
        if (marks != null)
        {
            for (int i = 0; i < marks.size(); i++)
            {
                if (i > 0)
                    text.append(ENTRY_SEPARATOR);
                String[] fields = marks.get(i);
                for (int j = 0; j < fields.length; j++)
                {
                    if (j > 0)
                        text.append(FIELD_SEPARATOR);
                    text.append(fields[j]);
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("book_marks", text.toString());
        context.getContentResolver().update(BookUris.CONTENT_URI, values, BY_PATH, new String[]{path});
    }
}
