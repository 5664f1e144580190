/*
 * Exposes one unique Object instance that only reference equality can distinguish from other
 * values.
 */
package app.serialization;

public abstract class Sentinel {
    private static final Object sentinel = new Object();

    public static final Object getSentinel() {
        return sentinel;
    }
}
