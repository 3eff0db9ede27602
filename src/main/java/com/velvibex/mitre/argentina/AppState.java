package com.velvibex.mitre.argentina;

/**
 * Application-wide state, created once when the application starts.
 */
public class AppState {

    private AppState() {
    }

    static class Holder {
        static final AppState INSTANCE = new AppState();
    }
}
