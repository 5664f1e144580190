/*
 * Abstract control that carries a public event signal, an empty overridable start hook and an
 * abstract readiness check.
 */
package app.badges;

import app.button.RsControl;

import rs.core.event.FunctionSignal;

public abstract class EventfulScene extends RsControl {
    public final FunctionSignal events = new FunctionSignal(false);

    public void start() {

    }

    public abstract boolean isReady();
}
