/*
 * Builds the startup task list from three migration tasks, each added only when its getNeed()
 * reports it is needed. The two location tasks go in with false and "successive", in that order.
 * The random-location task uses the plain add overload, and only when the install version code is
 * below 1184.
 */
package app.host;

import app.migration.ImportLocationsTask;
import app.migration.SaveLocationListsTask;
import app.migration.SaveRandomLocationTask;

import rs.core.task.Task2;

import yo.core.options.GeneralOptions;
import yo.core.options.TaskListBase;

/**
 * Adds the startup tasks that are needed.
 */
public final class StartupTasks extends TaskListBase {

    @Override
    protected void addTasks() {

        Task2 saveLists = new SaveLocationListsTask(getContext());
        if (saveLists.getNeed()) {
            add(saveLists, false, "successive");
        }

        Task2 importLocations = new ImportLocationsTask(getContext());
        if (importLocations.getNeed()) {
            add(importLocations, false, "successive");
        }

        if (GeneralOptions.instance.getInstallVersionCodeValue() < 1184) {
            Task2 saveRandom = new SaveRandomLocationTask(getContext());
            if (saveRandom.getNeed()) {
                add(saveRandom);
            }
        }

    }

}
