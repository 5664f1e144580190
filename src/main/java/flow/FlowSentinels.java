/*
 * Three distinct named g0_2 markers for the null, uninitialized and done states.
 */
package flow;

import q4.g0_2;

public abstract class FlowSentinels {
    public static final g0_2 nullMarker = new g0_2("NULL");
    public static final g0_2 uninitializedMarker = new g0_2("UNINITIALIZED");
    public static final g0_2 doneMarker = new g0_2("DONE");
}
