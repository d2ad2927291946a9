/*
 * Binds four switches and two radio groups on the settings layout to keys in the "reader_settings"
 * preferences. Each control shows the stored value when the screen opens and writes its new value
 * back as soon as the user changes it. The result is set once, before any control is touched, so
 * any way of leaving the screen reports it.
 */
package com.example.txtreader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.example.txtreader.util.ThemeHelper;

/**
 * Edits the reader settings that ReadActivity reads from "reader_settings". Every change is stored
 * at once, and the screen always returns RESULT_OK so the reader reloads them.
 */
public class BookSettingActivity extends BoboboAy
{
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate and setContentView, so that the inflated
        // controls take the night or the day style.
        setTheme(ThemeHelper.isNightMode(this) ? R.style.ds : R.style.dq);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_setting);
        setResult(RESULT_OK);
        prefs = getSharedPreferences("reader_settings", MODE_PRIVATE);

        // These defaults hold only while a key has never been written: the full page and page
        // animation switches start on, and the shake and voice key switches start off.
        bindSwitch(R.id.setting_full_page, "full_page_switch", true);
        bindSwitch(R.id.setting_page_anim, "page_anim_switch", true);
        bindSwitch(R.id.setting_shake_menu, "shake_open_menu", false);
        bindSwitch(R.id.setting_voice_key, "voicekey_read", false);
        // 按钮在数组中的下标即保存的值
        bindGroup(R.id.setting_page_way, "page_way", new int[]{R.id.setting_page_way_updown,
                R.id.setting_page_way_leftright, R.id.setting_page_way_forward});
        bindGroup(R.id.setting_read_mode, "read_mode", new int[]{R.id.setting_read_mode_page,
                R.id.setting_read_mode_scroll});
    }

    /**
     * The stored value is applied before the listener is attached, so filling the switch at start
     * does not write the value straight back; apply() then stores each change without blocking the
     * UI thread.
     */
    private void bindSwitch(int viewId, final String key, boolean defaultValue)
    {
        CompoundButton button = findViewById(viewId);
        button.setChecked(prefs.getBoolean(key, defaultValue));
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    /**
     * The stored int is an index into buttonIds. For example, page_way 2 checks
     * setting_page_way_forward, and a missing key (0) checks the first button. A stored index must
     * stay below buttonIds.length, or the array lookup throws.
     */
    private void bindGroup(int groupId, final String key, final int[] buttonIds)
    {
        RadioGroup group = findViewById(groupId);
        group.check(buttonIds[prefs.getInt(key, 0)]);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Finds the index of the checked button and stores that index; an id that is not
                // in buttonIds stores nothing.
                for (int i = 0; i < buttonIds.length; i++)
                {
                    if (buttonIds[i] == checkedId)
                        prefs.edit().putInt(key, i).apply();
                }
            }
        });
    }
}
