/*
 * Scoped task that declares only a constructor binding it to the main dispatcher.
 */
package yo.lib.mp.model.landscape.saf;

import runtime.Clock;

import rs.core.task.ScopedTask;

public final class SaveTextFileTask extends ScopedTask {

    public SaveTextFileTask() {
        super(Clock.getMainDispatcher());
    }
}
