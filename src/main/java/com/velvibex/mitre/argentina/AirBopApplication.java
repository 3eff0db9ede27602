package com.velvibex.mitre.argentina;

import android.app.Application;

/**
 * Base of the application class. MultiDex is installed by the subclass, so this stays a plain
 * Application.
 */
public class AirBopApplication extends Application {
}
