/*
 * Shows either one folder or the list of storage roots in a ListView. The entries list holds the
 * File behind each row, in the same order as the adapter's labels. showFolder rebuilds both lists
 * together. onItemClick opens a root or a directory, or, for a txt file, adds it to the book store
 * and returns its URI. onBackPressed climbs toward the top level and leaves from there; current
 * records which level is on screen.
 */
package com.example.txtreader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.txtreader.util.BookStore;
import com.example.txtreader.util.StorageUtils;
import com.example.txtreader.util.ThemeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Browses the storage for a txt file and puts the tapped one on the shelf. With one storage root
 * the browser starts inside it; with several the top level lists the roots.
 */
public class FileSelectActivity extends BoboboAy implements AdapterView.OnItemClickListener
{
    /**
     * Sorts by name ignoring case, and a case-sensitive compare breaks ties so the order is fixed:
     * for "b" and "B", compareToIgnoreCase gives 0, then compareTo puts "B" (code 66) before "b"
     * (98).
     */
    private static final Comparator<File> BY_NAME = new Comparator<File>()
    {
        @Override
        public int compare(File a, File b)
        {
            int result = a.getName().compareToIgnoreCase(b.getName());
            return result != 0 ? result : a.getName().compareTo(b.getName());
        }
    };

    private String[] roots;
    /**
     * The folder on screen, or null for the list of storage roots.
     */
    private File current;
    /**
     * Row position n in the list is entries.get(n), which is how onItemClick finds the tapped
     * file.
     */
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(ThemeHelper.isNightMode(this) ? R.style.ds : R.style.dq);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_select);
        roots = StorageUtils.getStoragePaths(this);
        pathView = findViewById(R.id.file_select_path);
        adapter = new ArrayAdapter<>(this, R.layout.file_select_item);
        ListView list = findViewById(R.id.file_select_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // With a single root the browser opens inside it; with several, null makes showFolder list
        // the roots.
        showFolder(roots.length == 1 ? new File(roots[0]) : null);
    }

    private void showFolder(File folder)
    {
        current = folder;
        entries.clear();
        List<String> labels = new ArrayList<>();
        if (folder == null)
        {
            for (String root : roots)
            {
                entries.add(new File(root));
                labels.add(root);
            }
            pathView.setText(R.string.file_select_roots);
        }
        else
        {
            // 先列出文件夹，再列出txt文件，均按名称排序，忽略隐藏项
            List<File> dirs = new ArrayList<>();
            List<File> txts = new ArrayList<>();
            // listFiles returns null for a folder that cannot be read, which leaves the list empty
            // instead of failing.
            File[] children = folder.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    String name = child.getName();
                    // Names starting with a dot are hidden entries and are skipped; the ".txt"
                    // test lowercases the name first, so "A.TXT" is also listed.
                    if (name.startsWith("."))
                        continue;
                    if (child.isDirectory())
                        dirs.add(child);
                    else if (child.isFile() && name.toLowerCase().endsWith(".txt"))
                        txts.add(child);
                }
            }
            Collections.sort(dirs, BY_NAME);
            Collections.sort(txts, BY_NAME);
            for (File dir : dirs)
            {
                entries.add(dir);
                labels.add(dir.getName() + "/");
            }
            for (File txt : txts)
            {
                entries.add(txt);
                labels.add(txt.getName());
            }
            pathView.setText(folder.getAbsolutePath());
        }
        // Change notices are held back while clear and addAll run, so the list refreshes once, on
        // notifyDataSetChanged.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
    }

    /**
     * Compares absolute paths as text, not canonical paths, so the same folder reached through a
     * differently spelled path does not count as a root.
     */
    private boolean isRoot(File folder)
    {
        for (String root : roots)
        {
            if (new File(root).getAbsolutePath().equals(folder.getAbsolutePath()))
                return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        File file = entries.get(position);
        // At the roots level every row is a root and opens as a folder; below it, rows that are
        // not directories are txt files.
        if (current == null || file.isDirectory())
        {
            showFolder(file);
            return;
        }
        // 加入书架并返回所选文件
        BookStore.getOrCreate(file.getAbsolutePath(), getContentResolver());
        // The result carries the chosen file as a file: URI.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }

    /**
     * With roots /a and /b: in /a/x, back goes to /a; in /a, it goes to the roots list; on the
     * roots list, the screen closes. With the single root /a, back in /a closes the screen.
     */
    @Override
    public void onBackPressed()
    {
        // 返回上一级，已在最上层时退出（不返回结果）
        if (current == null || (roots.length == 1 && isRoot(current)))
            super.onBackPressed();
        else if (isRoot(current) || current.getParentFile() == null)
            showFolder(roots.length == 1 ? new File(roots[0]) : null);
        else
            showFolder(current.getParentFile());
    }
}
