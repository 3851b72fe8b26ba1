/*
 * Static switches shared across the code: mockMode makes the HTTP helpers serve canned data, and
 * testMode selects the test base URL.
 */
package com.belvaren.sdk.monetization;

public final class MonetizationFlags {
    /**
     * Volatile, so a write on one thread is visible to readers on others.
     */
    public static volatile boolean ready = false;
    public static boolean mockMode = false;
    private static boolean testMode = false;
    private static boolean liveMode = false;

    public static boolean isTestMode() {
        return testMode;
    }

    public static boolean isLiveMode() {
        return liveMode;
    }
}
