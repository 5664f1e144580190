/*
 * Keeps one global enabled flag and a shared signal that emits null each time the flag actually
 * changes value.
 */
package app.net;

import rs.core.event.FunctionSignal;

public final class EventBusHolder {
    public static final EventBusHolder instance = new EventBusHolder();
    private static boolean enabled;
    private static FunctionSignal eventSource;

    public static final boolean isEnabled() {
        return enabled;
    }

    public static final void setEnabled(boolean value) {
        // Setting the current value again returns early, so the signal does not emit.
        if (enabled == value) return;
        enabled = value;
        eventSource.emit(null);
    }

    public final FunctionSignal getEventSource() {
        return eventSource;
    }

    private EventBusHolder() {
    }

    static {
        eventSource = new FunctionSignal(false);
    }
}
