/*
 * Decides which one-time upgrade steps apply to this install, doing some at once and queuing
 * others into a CompositeTask. Each step is gated by the stored install version code and usually
 * by a boolean option recording completion, so repeated calls skip finished work. Option changes
 * made directly in collectTasks take effect immediately, while queued tasks run later when the
 * composite runs. For an install code of 900, the blocks for below 1335, 1006, 1799, 1833 and 904
 * and for at most 1045 apply, while those for below 844, 694 and 655 do not.
 */
package app.migration;

import android.content.Context;
import android.os.Build;

import java.io.File;

import app.edition.AppEdition;
import app.host.StartupTasks;
import app.model.StoreConfig;
import runtime.Clock;

import rs.core.task.CompositeTask;
import rs.core.task.ScopedTask;

import yo.core.options.AppOptions;
import yo.core.options.GeneralOptions;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.storage.YoStorage;

import app.landscape.fix.LandscapeMigrationTask;
import app.analytics.Logger;
import app.system.SystemContext;

public class MigrationPlanner {
    /**
     * Application context taken when the planner is constructed; the database cleanup task reads
     * it later through the outer instance.
     */
    private Context context = SystemContext.getInstance().getAppContext();

    /**
     * Adds the pending migration tasks to the given composite task.
     */
    public void collectTasks(CompositeTask tasks) {
        GeneralOptions options = GeneralOptions.instance;
        if (options.getInstallVersionCodeValue() < 844) {
            long forecastId = AppOptions.getForecastId();
            // The legacy id is copied only when no forecast id is set and the legacy one is
            // positive, so a non-zero current id is never overwritten.
            if (forecastId == 0 && AppOptions.getLegacyForecastId() > 0) {
                AppOptions.setForecastId(AppOptions.getLegacyForecastId());
            }
        }

        if (options.getInstallVersionCodeValue() < 1335) {
            // The moved flag makes this reset run once; after it is true, the landscape selection
            // and tap flags are left alone.
            if (!GeneralOptions.isWasLandscapeButtonMoved()) {
                GeneralOptions.setWasLandscapeButtonMoved(true);
                GeneralOptions.setLandscapeWasSelected(false);
                GeneralOptions.setLandscapeButtonTapped(false);
            }
        }

        // Queued only for the unlimited edition, on Android before Q, for installs below 694, and
        // while the migrated flag is false; the task sets that flag when it finishes.
        if (StoreConfig.INSTANCE.getEdition() == AppEdition.UNLIMITED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (options.getInstallVersionCodeValue() < 694) {
                    if (!AppOptions.getBoolean("unlimited_landscape_references_migrated", false)) {
                        tasks.add(new UnlimitedLandscapeRenameTask());
                    }
                }
            }
        }

        if (options.getInstallVersionCodeValue() < 655) {
            if (!AppOptions.getBoolean("weather_database_droped", false)) {
                // Runs on the work context; the deletions cover the database file and its
                // shared-memory and write-ahead log companions, and the flag is written only after
                // all three calls return.
                tasks.add(new ScopedTask(Clock.workContext()) {
                    @Override
                    public void doRun() {
                        Context context = MigrationPlanner.this.context;
                        File dbFile = context.getDatabasePath("weather.db");
                        dbFile.delete();
                        dbFile = context.getDatabasePath("weather.db-shm");
                        dbFile.delete();
                        dbFile = context.getDatabasePath("weather.db-wal");
                        dbFile.delete();
                        AppOptions.setBoolean("weather_database_droped", true);
                    }
                });
            }

        }

        if (options.getInstallVersionCodeValue() < 1006) {
            if (!AppOptions.getBoolean("upgraded_to_2_27_7", false)) {
                options.setFenneRenMade(false);
                GeneralOptions.setOfferLaunchCount("fenneRen", 0L);
                AppOptions.setBoolean("upgraded_to_2_27_7", true);
            }
        }

        // The check is inclusive, so an install code of exactly 1045 still takes this branch.
        if (options.getInstallVersionCodeValue() <= 1045) {
            if (!AppOptions.getBoolean("upgraded_to_2_29_16", false)) {
                Logger.logTagged("MigrationController", "upgraded_to_2_29_16");
                // The trial fields change and are applied right away; the completion flag is
                // written by the queued showcase task below, not here.
                LandscapeInfo info = LandscapeInfoCollection.getOrNull("com.yowindow.ocean");
                info.setTrialDaysCounter(7);
                info.setTrialTimestamp(System.currentTimeMillis());
                info.setRewardedTrial(false);
                info.apply();

                // Delete old showcase records
                tasks.add(new ScopedTask(Clock.workContext()) {
                    @Override
                    public void doRun() {
                        YoModel model = YoModel.INSTANCE;
                        model.getShowcaseRepo().deleteShowcaseRecords();

                        AppOptions.setBoolean("upgraded_to_2_29_16", true);
                    }
                });
            }
        }

        if (options.getInstallVersionCodeValue() < 1799) {
            if (!AppOptions.getBoolean("upgraded_to_2_45_24", false)) {
                String[] locationIds = new String[]{
                        "com.yowindow.town",
                        "com.yowindow.seaside",
                        "com.yowindow.station",
                        "com.yowindow.americana",
                        "com.yowindow.airport",
                };

                // Both steps run synchronously; the flag is set only after the transforms are
                // applied.
                MigrationPlanner.resetTransforms(locationIds);

                AppOptions.setBoolean("upgraded_to_2_45_24", true);
            }
        }

        if (options.getInstallVersionCodeValue() < 1833) {
            if (!AppOptions.getBoolean("upgraded_to_2_46_8", false)) {
                String[] locationIds = new String[]{
                        "com.yowindow.valley",
                        "com.yowindow.oriental",
                };

                MigrationPlanner.resetTransforms(locationIds);

                AppOptions.setBoolean("upgraded_to_2_46_8", true);
            }
        }

        // Added on every call; the task simply finishes when neither provider id is stored on the
        // geo location.
        tasks.add(new CurrentForecastMigrationTask());

        if (options.getInstallVersionCodeValue() < 904) {
            if (!AppOptions.isStationPrefixesFixed()) {
                tasks.add(new FixAerisStationPrefixesTask());
            }
        }

        // Queued only when a move is needed and landscape storage access is already initialised.
        if (LandscapeMigrationTask.isMoveNeeded()) {
            if (YoStorage.getLandscapeStorageAccess().isInitialized()) {
                tasks.add(new LandscapeMigrationTask());
            }
        }

        // The location lists and locations that an earlier install kept in its options JSON move
        // into the database.
        StartupTasks startupTasks = new StartupTasks();
        // Always appended last, after every conditional task above, with the options JSON as its
        // context.
        startupTasks.setContext(YoModel.INSTANCE.getOptions().getJson());
        tasks.add(startupTasks);
    }

    /**
     * Clears the transform of orientation entries 1 and 2 for each listed landscape and applies
     * the change; ids are looked up with get, unlike the getOrNull lookup used above.
     */
    private static void resetTransforms(String[] ids) {
        for (String id : ids) {
            LandscapeInfo info = LandscapeInfoCollection.get(id);
            info.getOrientationInfo(1).transform = null;
            info.getOrientationInfo(2).transform = null;
            info.apply();
        }
    }
}
