/*
 * Global mutable timeout values in milliseconds, each starting at 10000, plus a shared long
 * counter that starts at zero.
 */
package app.net;

public final class TimeoutSettings {

    public static final TimeoutSettings instance = new TimeoutSettings();

    public static long defaultTimeoutMs = 10000;

    public static long connectTimeoutMs = 10000;

    public static long readTimeoutMs = 10000;

    public static long writeTimeoutMs = 10000;

    public static long callTimeoutMs = 10000;

    public static long counter = 0L;

    private TimeoutSettings() {
    }
}
