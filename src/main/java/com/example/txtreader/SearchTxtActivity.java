/*
 * Loads every book of the all-books table with if_opened 0, sorted by first letter, into three
 * lists that share one index and a chosen array of the same length. A RecyclerView shows one row
 * per book. A tap on a row toggles its check box, and the box's listener records the state in
 * chosen at that row's adapter position. The confirm button passes each chosen path to
 * BookStore.getOrCreate, then finishes.
 */
package com.example.txtreader;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.example.txtreader.model.TxtReaderContentProvider.BookTable;
import com.example.txtreader.util.BookStore;
import com.example.txtreader.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the txt files the storage scan found that are not on the shelf yet (if_opened 0) and puts
 * the chosen ones on it. Returns "searchtxt_notify_update" only when at least one book was added.
 */
public class SearchTxtActivity extends BoboboAy implements View.OnClickListener
{
    /**
     * paths, names and folders are filled together, so index i in each describes the same book.
     */
    private final List<String> paths = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<String> folders = new ArrayList<>();
    /**
     * One flag per loaded book, indexed like paths.
     */
    private boolean[] chosen;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(ThemeHelper.isNightMode(this) ? R.style.ds : R.style.dq);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_txt);
        loadBooks();
        // Must come after loadBooks, so the array length equals the number of loaded rows.
        chosen = new boolean[paths.size()];

        RecyclerView list = findViewById(R.id.search_txt_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new TxtAdapter());
        // With no rows, the empty notice takes the list's place.
        if (paths.isEmpty())
        {
            list.setVisibility(View.GONE);
            findViewById(R.id.search_txt_empty).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.search_txt_confirm).setOnClickListener(this);
    }

    private void loadBooks()
    {
        // The "?" is bound to "0", so only books not yet on the shelf come back, ordered by the
        // book_name_firstletter column.
        Cursor cursor = getContentResolver().query(BookTable.CONTENT_URI,
                new String[]{"book_path", "book_name", "parent_path"},
                "if_opened = ?", new String[]{"0"}, "book_name_firstletter");
        // A null cursor leaves all three lists empty, so chosen gets length 0 and the empty notice
        // is shown.
        if (cursor == null)
            return;
        try
        {
            int pathIndex = cursor.getColumnIndexOrThrow("book_path");
            int nameIndex = cursor.getColumnIndexOrThrow("book_name");
            int folderIndex = cursor.getColumnIndexOrThrow("parent_path");
            while (cursor.moveToNext())
            {
                paths.add(cursor.getString(pathIndex));
                names.add(cursor.getString(nameIndex));
                String folder = cursor.getString(folderIndex);
                // A null parent_path becomes "", so the folder line shows blank text.
                folders.add(folder == null ? "" : folder);
            }
        }
        finally
        {
            // The cursor is closed even when getColumnIndexOrThrow throws for a missing column.
            cursor.close();
        }
    }

    @Override
    public void onClick(View v)
    {
        // 将选中的书籍加入书架（getOrCreate同时把if_opened置为1）
        ContentResolver resolver = getContentResolver();
        // Stays false when nothing is checked; the activity then finishes without setting a
        // result, which leaves the default RESULT_CANCELED.
        boolean added = false;
        for (int i = 0; i < chosen.length; i++)
        {
            if (chosen[i])
            {
                BookStore.getOrCreate(paths.get(i), resolver);
                added = true;
            }
        }
        if (added)
            setResult(RESULT_OK, new Intent().putExtra("searchtxt_notify_update", true));
        finish();
    }

    private class TxtAdapter extends RecyclerView.Adapter<TxtAdapter.TxtHolder>
    {
        @Override
        public TxtHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new TxtHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_txt_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TxtHolder holder, int position)
        {
            // names and folders are read at the same position as paths, so each row shows the
            // matching book.
            holder.nameView.setText(names.get(position));
            holder.folderView.setText(folders.get(position));
            // The listener is detached while a recycled row shows this position's state.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(chosen[position]);
            holder.checkBox.setOnCheckedChangeListener(holder);
        }

        @Override
        public int getItemCount()
        {
            return paths.size();
        }

        /**
         * Each holder listens both to its row and to its check box. A tap on the row toggles the
         * box, which fires onCheckedChanged, so a tap on either one updates chosen.
         */
        class TxtHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
        {
            CheckBox checkBox;
            TextView nameView;
            TextView folderView;

            TxtHolder(View itemView)
            {
                super(itemView);
                checkBox = itemView.findViewById(R.id.search_txt_item_check);
                nameView = itemView.findViewById(R.id.search_txt_item_name);
                folderView = itemView.findViewById(R.id.search_txt_item_folder);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                checkBox.toggle();
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // getAdapterPosition gives NO_POSITION while the row is not bound to a current
                // position; the change is then not recorded.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    chosen[position] = isChecked;
            }
        }
    }
}
