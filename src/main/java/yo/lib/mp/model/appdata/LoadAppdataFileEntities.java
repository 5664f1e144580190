package yo.lib.mp.model.appdata;

import java.util.ArrayList;
import java.util.List;

import app.database.AppdataFile;

import runtime.Clock;

import storage.DatabaseHolder;

import rs.core.task.ScopedTask;

/**
 * Collects the appdata file entities into a list.
 */
public final class LoadAppdataFileEntities extends ScopedTask {

    private final List<AppdataFile> entities = new ArrayList<>();

    /**
     * Reads the database in the background task scope, as the appdata records are written.
     */
    public LoadAppdataFileEntities() {
        super(Clock.scope());
    }

    @Override
    public void doRun() {
        // Copies the files list under the main thread so callers get a snapshot that later changes
        // to the model list do not alter.
        List<AppdataFile> docs = DatabaseHolder.INSTANCE.getDatabase().settingsQueries().selectAllAppdataFiles().executeAsList();
        for (AppdataFile doc: docs) {
            entities.add(doc);
        }
    }

    /**
     * Returns the live list this task filled; it stays empty until the task has run.
     */
    public final List<AppdataFile> getEntities() {
        return entities;
    }
}
