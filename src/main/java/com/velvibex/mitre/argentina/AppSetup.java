package com.velvibex.mitre.argentina;

/**
 * One-time setup run from AndromoApplication.onCreate.
 */
public final class AppSetup {

    private AppSetup() {
    }

    static synchronized void run() {
    }
}
