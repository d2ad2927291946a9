/*
 * Maps two content URIs to two SQLite tables in txtreader.db through a UriMatcher. tableFor turns
 * a URI into a table name, and query, insert, update and delete hand their arguments straight to
 * SQLiteDatabase. DatabaseHelper creates both tables the first time the database is opened.
 * Inserts that clash on the unique book_path are ignored, and applyBatch runs the base batch
 * inside one transaction.
 */
package com.example.txtreader.model;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Two SQLite tables: {@link BookTable} lists every .txt file found on storage, {@link BookUris}
 * is the shelf. Projections, selections, selection arguments and sort orders go to SQLite as
 * given.
 */
public class TxtReaderContentProvider extends ContentProvider
{
    private static final String AUTHORITY = "com.example.txtreader";

    private static final String DATABASE_NAME = "txtreader.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_ALL_BOOKS = "all_books";
    private static final String TABLE_SHELF = "shelf_books";

    /**
     * UriMatcher returns these codes for the two registered paths, and NO_MATCH (-1) for anything
     * else.
     */
    private static final int MATCH_ALL_BOOKS = 1;
    private static final int MATCH_SHELF = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        MATCHER.addURI(AUTHORITY, TABLE_ALL_BOOKS, MATCH_ALL_BOOKS);
        MATCHER.addURI(AUTHORITY, TABLE_SHELF, MATCH_SHELF);
    }

    /**
     * Every .txt file found on storage. if_opened is 1 while the book is on the shelf.
     */
    public static final class BookTable
    {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_ALL_BOOKS);
    }

    /**
     * The shelf.
     */
    public static final class BookUris
    {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SHELF);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // The UNIQUE book_path is what lets insert ignore a second row for the same file.
            // if_opened defaults to 0, so a newly found file is not on the shelf.
            db.execSQL("CREATE TABLE " + TABLE_ALL_BOOKS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "book_path TEXT NOT NULL UNIQUE, "
                    + "book_name TEXT, "
                    + "book_length INTEGER, "
                    + "book_name_firstletter TEXT, "
                    + "last_modify_time TEXT, "
                    + "parent_path TEXT, "
                    + "sd_root TEXT, "
                    + "if_opened INTEGER DEFAULT 0)");
            // book_progress and book_buf_begin default to 0, so a new shelf row starts at 0
            // percent and byte 0.
            db.execSQL("CREATE TABLE " + TABLE_SHELF + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "book_path TEXT NOT NULL UNIQUE, "
                    + "book_name TEXT, "
                    + "book_length INTEGER, "
                    + "book_progress REAL DEFAULT 0, "
                    + "book_summary TEXT, "
                    + "current_chapter_title TEXT, "
                    + "book_place1 TEXT, "
                    + "book_buf_begin INTEGER DEFAULT 0, "
                    + "last_read_time INTEGER, "
                    + "book_chapters TEXT, "
                    + "book_marks TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Only version 1 exists so far.
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate()
    {
        // SQLiteOpenHelper opens the database, and so creates the tables, only on the first
        // getReadableDatabase or getWritableDatabase call, not here.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Every provider method goes through this, so an unknown URI reaches the caller as an
     * IllegalArgumentException.
     */
    private static String tableFor(Uri uri)
    {
        switch (MATCHER.match(uri))
        {
            case MATCH_ALL_BOOKS:
                return TABLE_ALL_BOOKS;
            case MATCH_SHELF:
                return TABLE_SHELF;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // groupBy and having are always null; the caller's selection and sort order pass through
        // unchanged.
        return helper.getReadableDatabase().query(tableFor(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    /**
     * A row whose book_path is already in the table is left as it is, and the table URI is
     * returned instead of null so that a batch carries on past it.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        long id = helper.getWritableDatabase().insertWithOnConflict(tableFor(uri), null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        return id == -1 ? uri : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // A null selection deletes every row of the table; the return value is the number of rows
        // removed.
        return helper.getWritableDatabase().delete(tableFor(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Returns the number of rows changed; it is 0 when the selection matches nothing.
        return helper.getWritableDatabase().update(tableFor(uri), values, selection, selectionArgs);
    }

    /**
     * Applies the whole batch in one transaction: all operations or none.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException
    {
        // The operations' insert and update calls fetch the same cached database on this thread,
        // so they run inside this transaction.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // If any operation throws, setTransactionSuccessful is skipped and endTransaction
            // rolls back every earlier operation of the batch.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        }
        finally
        {
            db.endTransaction();
        }
    }
}
