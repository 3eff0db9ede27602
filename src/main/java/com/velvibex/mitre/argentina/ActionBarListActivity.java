package com.velvibex.mitre.argentina;

import android.widget.AdapterView;

/**
 * An extension of {@link AndromoActivity} for list screens that
 * handle item clicks through AdapterView callbacks.
 */
abstract public class ActionBarListActivity extends
        AndromoActivity implements AdapterView.OnItemClickListener {
}
