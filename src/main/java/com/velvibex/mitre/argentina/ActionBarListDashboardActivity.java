package com.velvibex.mitre.argentina;

import android.widget.AdapterView;

/**
 * An extension of {@link DashboardActivity} for list screens that
 * handle item clicks through AdapterView callbacks.
 */
abstract public class ActionBarListDashboardActivity extends
        DashboardActivity implements AdapterView.OnItemClickListener {
}
