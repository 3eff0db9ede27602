package com.velvibex.mitre.argentina;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the screen's layout through the no-argument
 * setContentView() hook and makes the layout's toolbar (id toolbar) the action bar. The options
 * menu gets the common items (About), and Up leads to the first class of
 * getParentClassNamesArray() that can be loaded.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called first in onCreate, before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True for a screen that shows one item of a list screen. */
    protected abstract boolean isDetailActivity();

    /** Class names of the screens Up may lead to, the first loadable one wins. */
    public abstract String[] getParentClassNamesArray();

    /** True when Up is offered. */
    protected abstract boolean isParentReachable();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True when the layout's toolbar is used as the action bar. */
    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    boolean upEnabled = isParentReachable() && getParentClass() != null;
                    actionBar.setDisplayHomeAsUpEnabled(upEnabled);
                    actionBar.setHomeButtonEnabled(upEnabled);
                }
            }
        }
    }

    /**
     * The screen's own onCreate has run by now, so onToolbarSwatchReady gets the toolbar's colour
     * after the screen applied its theme colours; -1, -1 when the toolbar has no plain colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /**
     * Called once the toolbar colour is known. toolbarColor is -1 when there is none; a textColor
     * of -1 tells the screen to derive its colour from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Adds the common items after the screen's own. hasPreferences is true on the screens whose
     * menu holds their own Preferences item; the common items are the same either way.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasPreferences) {
        inflater.inflate(R.menu.andromo_common_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home && isParentReachable()) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        } else if (id == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray() that loads, or null. */
    private Class<?> getParentClass() {
        String[] classNames = getParentClassNamesArray();
        if (classNames != null) {
            for (String className : classNames) {
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
        }
        return null;
    }

    /**
     * Tells whether a platform theme family ("material" for Theme.Material) exists on this
     * device; the screens offer Up only under the material theme.
     */
    public static class ThemeHelper {
        public boolean isThemeAvailable(Context context, String themeName) {
            String styleName = "Theme." + Character.toUpperCase(themeName.charAt(0)) + themeName.substring(1);
            return context.getResources().getIdentifier(styleName, "style", "android") != 0;
        }
    }
}
