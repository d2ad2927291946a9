package com.example.txtreader.model;

import java.io.File;
import java.io.Serializable;

/**
 * One book, as the shelf hands it to the reader and back (intent extra "txt_info").
 */
public class BookInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String bookName;
    private String bookPath;
    /** Column book_length, the file's length in bytes. */
    private long totalLength;
    private String lastModifyTime;
    private String summary;
    /** Reading progress in percent, 0 to 100. */
    private double progress;
    /** Column current_chapter_title. */
    private String currentTitle;
    /** Column book_place1, where openBook stores the detected charset. */
    private String charset;
    /** Column book_buf_begin, the byte where reading resumes. */
    private long readPosition;
    private String firstLetter;
    private String parentPath;
    private String sdRoot;

    public BookInfo()
    {
    }

    public BookInfo(String name, String path, long length, String lastModifyTime, String summary)
    {
        this.bookName = name;
        this.bookPath = path;
        this.totalLength = length;
        this.lastModifyTime = lastModifyTime;
        this.summary = summary;
    }

    public String getBookName()
    {
        return bookName;
    }

    public void setBookName(String bookName)
    {
        this.bookName = bookName;
    }

    public String getPath()
    {
        return bookPath;
    }

    public void setPath(String bookPath)
    {
        this.bookPath = bookPath;
    }

    /**
     * The folder the book lies in (the parent directory of its path), shown under the name on the
     * shelf. Empty when the path is unknown or has no parent.
     */
    public String getDisplayPath()
    {
        if (bookPath == null)
            return "";
        String parent = new File(bookPath).getParent();
        return parent == null ? "" : parent;
    }

    public long getTotalLength()
    {
        return totalLength;
    }

    public void setTotalLength(long totalLength)
    {
        this.totalLength = totalLength;
    }

    public long getReadPosition()
    {
        return readPosition;
    }

    public void setReadPosition(long readPosition)
    {
        this.readPosition = readPosition;
    }

    public String getCharset()
    {
        return charset;
    }

    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    public String getCurrentTitle()
    {
        return currentTitle;
    }

    public void setCurrentTitle(String currentTitle)
    {
        this.currentTitle = currentTitle;
    }

    public double getProgress()
    {
        return progress;
    }

    public void setProgress(double progress)
    {
        this.progress = progress;
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public String getLastModifyTime()
    {
        return lastModifyTime;
    }

    public String getFirstLetter()
    {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter)
    {
        this.firstLetter = firstLetter;
    }

    public String getParentPath()
    {
        return parentPath;
    }

    public void setParentPath(String parentPath)
    {
        this.parentPath = parentPath;
    }

    public String getSdRoot()
    {
        return sdRoot;
    }

    public void setSdRoot(String sdRoot)
    {
        this.sdRoot = sdRoot;
    }
}
