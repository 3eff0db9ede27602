package com.velvibex.mitre.argentina;

/**
 * Application-wide services, created once when the application starts.
 */
public class AppServices {

    private AppServices() {
    }

    static class Holder {
        static final AppServices INSTANCE = new AppServices();
    }
}
