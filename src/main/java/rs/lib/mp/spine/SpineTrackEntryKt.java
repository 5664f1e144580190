/*
 * Empty final class with no members.
 */
package rs.lib.mp.spine;

public final class SpineTrackEntryKt {
}
