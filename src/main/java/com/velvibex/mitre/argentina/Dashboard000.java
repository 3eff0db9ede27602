/*
 * Fills the list with the titles of one string array and makes this activity its click listener; a
 * tap then starts, by class name within this app, the activity at the same position of a second
 * array.
 */
package com.velvibex.mitre.argentina;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher, "activity 000": lists the screens of R.array.activity_000_item_classes by the
 * titles of R.array.activity_000_item_titles and opens the one tapped.
 */
public class Dashboard000 extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_000);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_item_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] classNames = getResources().getStringArray(R.array.activity_000_item_classes);
        // The title and class arrays must stay parallel: tapping the third row starts the third
        // class name, and a class array shorter than the title array throws here.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
