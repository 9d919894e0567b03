/*
 * Lists the titles array in a ListView and, on a tap, starts the activity named at the same
 * position of the screens array, so the two arrays are paired by index.
 */
package com.mivorio.dev640283.app692965;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the podcasts and starts the chosen one's screen by its class name.
 */
public class Dashboard000 extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Position indexes the screens array directly, so it needs at least as many entries as the
        // titles array, or a tap throws.
        intent.setClassName(this, getResources().getStringArray(R.array.activity_000_screens)[position]);
        startActivity(intent);
    }
}
