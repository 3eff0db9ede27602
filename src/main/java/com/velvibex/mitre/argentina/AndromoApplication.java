/*
 * Application subclass that installs multidex support before anything else runs. On create, it
 * caches the resources and application context in static fields and touches the app singletons so
 * they initialize at startup.
 */
package com.velvibex.mitre.argentina;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
    private a libraryConfig;
    private static Resources resources;
    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before code in secondary dex files is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        libraryConfig = a.a;
        resources = getResources();
        context = getApplicationContext();

        // Initialize singletons
        AppState state = AppState.Holder.INSTANCE;
        AppSetup.run();
        AppServices services = AppServices.Holder.INSTANCE;
    }

    /**
     * Returns null until onCreate has run.
     */
    static Context getContext() {
        return context;
    }
}
