/*
 * Stand-in for the Apptimize SDK's entry point (the SDK is not served by any registry). With no
 * experiment service behind it, tracked events go nowhere.
 */
package com.apptimize;

/**
 * Tracked events are dropped here; the Apptimize SDK records them for experiment results.
 */
public final class Apptimize {
    public static void track(String eventName) {
    }
}
