package com.velvibex.mitre.argentina;

/**
 * One-time setup run from AndromoApplication.onCreate.
 */
public final class AppSetup {

    private static boolean done;

    private AppSetup() {
    }

    static synchronized void run() {
        done = true;
    }
}
