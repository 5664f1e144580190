/*
 * Event named "wigetMomentChange" that carries a moment id and its Moment in public fields.
 */
package app.host;

import app.time.Moment;

import rs.core.event.Event;

public class MomentChangeEvent extends Event {
    public String momentId;

    public MomentChangeEvent(String momentId, Moment moment) {
        super("wigetMomentChange");
        this.momentId = momentId;
        this.moment = moment;
    }

    public Moment moment;
}
