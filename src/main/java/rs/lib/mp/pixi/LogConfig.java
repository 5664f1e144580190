/*
 * Holds one global logging switch, false until something sets it.
 */
package rs.lib.mp.pixi;

public abstract class LogConfig {
    public static boolean enabled;
}
