/*
 * Runs a cleanup at most once per interval. onPurgeTime2 checks the stored next purge time, moves
 * it one interval ahead and hands a composite task to FilePurgeManager. That task may purge app
 * data files, behind a remote flag. It may also delete folders in the landscape cache whose names
 * are not the short id of a remote landscape still in use. In use means used by a cached location,
 * or the default, selected, current random or next random landscape. The folders to delete are
 * chosen when the task is built, and removed later when it runs.
 */
package app.host;

import app.location2.LocationCache;
import app.location2.LocationInfo;
import app.location2.GeoIdUtils;
import app.location2.WeatherLocation;

import app.analytics.ErrorReporter;

import runtime.Clock;

import app.time.TimeUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import rs.core.file.FilePurgeManager;
import rs.core.task.CompositeTask;
import rs.core.task.ScopedTask;
import rs.core.task.Task2;

import rs.core.file.FileUtils;

import yo.core.options.AppOptions;

import yo.lib.mp.model.LandscapeManager;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.appdata.PurgeAppdataFilesTask;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.RandomLandscapeController;

/**
 * Purges app data files and the folders of server photo landscapes that are no longer used,
 * at most once per purge interval.
 */
public class AppDataPurger {
    // one day
    private static long purgeInterval = 24 * 60 * 60 * 1000;

    /**
     * Always returns a CompositeTask, which may have no children when the flag is off and no
     * landscape task could be built; the landscape candidates are computed here, at once, from the
     * ids LocationCache holds now.
     */
    private Task2 createPurgeTask() {
        CompositeTask result = new CompositeTask();
        if (YoModel.remoteConfig.getBoolean("purge_appdata")) {
            result.add(new PurgeAppdataFilesTask());
        }
        Task2 landscapeTask = createUnusedLandscapeTask(LocationCache.getIds());
        if (landscapeTask != null) {
            result.add(landscapeTask);
        }
       return result;
    }

    /**
     * Returns null when the landscape cache folder is missing or cannot be listed; otherwise a
     * task that deletes the listed folders, which may be none.
     */
    private Task2 createUnusedLandscapeTask(Set locationIds) {
        File photosFolder = new File(LandscapeServer.getCachePath());
        if (!photosFolder.exists()) {
            return null;
        }

        Set currentLandscapeIds = new HashSet();
        Iterator it = locationIds.iterator();
        while (it.hasNext()) {
            String locationId = (String)(it.next());
            LocationInfo info = LocationCache.get(locationId);
            WeatherLocation location = info.requireServer();
            if (location.hasCity()) {
                String cityId = GeoIdUtils.normalizeId(location.getCityId());
                // A location whose city id has no cached info is reported and skipped, so this
                // location does not keep its landscape folder.
                if (LocationCache.findInfo(cityId) == null) {
                    ErrorReporter.putParam("locationId", locationId);
                    ErrorReporter.putParam("cityId", cityId);
                    ErrorReporter.report(new IllegalStateException("cityInfo missing"));
                    continue;
                }
            }
            String landscapeId = LandscapeManager.Companion.findLandscapeId(info);
            if (landscapeId == null) continue;
            if (!LandscapeInfo.isRemote(landscapeId)) {
                continue;
            }
            // Only remote landscapes have folders here; the set holds their short ids, which
            // isUnusedLandscapeDir compares with folder names.
            currentLandscapeIds.add(LandscapeServer.parseShortId(landscapeId));
        }
        YoModel model = YoModel.INSTANCE;
        // The default, selected, current random and next random landscapes are also kept, so a
        // folder shown now or about to be shown survives the purge.
        String defaultLandscapeId = model.getLandscapeManager().getDefaultLandscapeId();
        if (LandscapeInfo.isRemote(defaultLandscapeId)) {
            currentLandscapeIds.add(LandscapeServer.parseShortId(defaultLandscapeId));
        }
        Host host = Host.shared;
        String todayLandscape = model.getLandscapeManager().getSelectedLandscapeId();

        if (todayLandscape != null && LandscapeInfo.isRemote(todayLandscape)) {
            currentLandscapeIds.add(LandscapeServer.parseShortId(todayLandscape));
        }
        RandomLandscapeController random = model.getLandscapeManager().getRandomController();
        String randomLandscape = random.getCurrentId();
        if (LandscapeInfo.isRemote(randomLandscape)) {
            currentLandscapeIds.add(LandscapeServer.parseShortId(randomLandscape));
        }
        String nextLandscape = random.getNextId();
        if (nextLandscape != null && LandscapeInfo.isRemote(nextLandscape)) {
            currentLandscapeIds.add(LandscapeServer.parseShortId(nextLandscape));
        }
        // The filter's dir is photosFolder; the array is fixed here, so folders that appear, or
        // landscapes selected, between building and running the task are not reconsidered.
        File[] dirs = photosFolder.listFiles((dir, name) -> isUnusedLandscapeDir(currentLandscapeIds, dir, name));
        if (dirs == null) {
            return null;
        }
        if (dirs.length > 0) {
            app.analytics.Logger.log("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + dirs.length);
        }
        // Deletion runs later on Clock.workContext() and removes each captured folder with all its
        // contents.
        return new ScopedTask(Clock.workContext()) {
            @Override
            public void doRun() {
                for (File dir: dirs) {
                    app.analytics.Logger.log("createPurgeUnusedServerPhotoLandscapesTask: removing " + dir.getAbsolutePath());
                    FileUtils.deleteDirectory(dir);
                }
            }
        };
    }

    /**
     * Accepts a child of the cache folder only when it is a directory whose name is not a kept
     * short id, so plain files are never selected.
     */
    private static boolean isUnusedLandscapeDir(Set currentLandscapeIds, File dir, String name) {
        File f = new File(dir, name);
        if (!f.isDirectory()) {
            return false;
        }

        if (currentLandscapeIds.contains(name)) {
            return false;
        }

        LandscapeInfoCollection.getOrNull(LandscapeServer.resolveFenneRenId(name));
        return true;
    }

    /**
     * Example: stored time T and now T+1 give a purge, and the next time becomes T+1+86,400,000; a
     * call an hour later finds now not past it and does nothing.
     */
    public void onPurgeTime2() {
        app.analytics.Logger.log("onPurgeTime()");
        long purgeTime = AppOptions.getNextPurgeTime();
        long now = TimeUtils.now();
        // An unset stored time triggers a purge on the first call; now equal to the stored time
        // does not.
        if (TimeUtils.isUnset(purgeTime) || now > purgeTime) {
            // The next time is set before the task is built, so the interval restarts even if
            // building or scheduling fails.
            AppOptions.setNextPurgeTime(now + purgeInterval);
            Task2 task = createPurgeTask();
            FilePurgeManager.getInstance().schedulePurge(task);
        }
    }
}
