/*
 * Named event "AdLoadEvent" that carries a load status, which starts at -1 until it is set.
 */
package ads;

import rs.core.event.Event;

public final class AdLoadEvent extends Event {

    public int loadStatus = -1;

    public AdLoadEvent() {
        super("AdLoadEvent");
    }
}
