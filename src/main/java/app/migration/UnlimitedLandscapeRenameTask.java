/*
 * Walks every cached location and then the geo location, rewriting landscape paths through
 * renameLocation and saving only entries that changed. After both passes it notifies the location
 * cache, pulses the location manager's worker and finishes; doFinish then records the flag that
 * MigrationPlanner checks before queuing this task.
 */
package app.migration;

import java.util.Map;
import java.util.Set;

import app.host.Host;
import app.location2.LocationCache;
import app.location2.LocationInfo;
import yo.core.location.LocationManager;
import app.analytics.Logger;

import app.device.info.DeviceUtils;

import rs.core.task.Task2;
import rs.core.task.TaskEvent;

import yo.core.options.AppOptions;
import yo.lib.mp.model.landscape.LandscapeInfo;

/**
 * Rewrites local landscape paths from "/YoWindow/" to "/YoWindowWeather/" in saved locations
 * and in the geo location.
 */
public class UnlimitedLandscapeRenameTask extends Task2 {
    /**
     * Replaces every occurrence: "/a/YoWindow/x" becomes "/a/YoWindowWeather/x", while a path
     * already holding "/YoWindowWeather/" is unchanged because "/YoWindow/" needs a slash right
     * after the name, so rerunning is harmless.
     */
    private String renameLocation(String u) {
        return u.replace("/YoWindow/", "/YoWindowWeather/");

    }

    @Override
    protected void doFinish(TaskEvent e) {
        AppOptions.setBoolean("unlimited_landscape_references_migrated", true);
    }

    @Override
    protected void doStart() {
        Logger.log("UnlimitedLandscapeReferencesRenameTask.doStart()");
        for (Map.Entry entry : (Set<Map.Entry>) (Set) LocationCache.getInfosByIdMap().entrySet()) {
            LocationInfo info = (LocationInfo) entry.getValue();
            String url = info.getLandscapeId();
            // Entries with no landscape id or a non-local one are skipped; the geo location below
            // is renamed without a locality check.
            if (url == null) continue;
            if (!LandscapeInfo.isLocal(url)) {
                continue;
            }
            String adjusted = renameLocation(url);
            // Saves only on change, so unaffected locations are not rewritten.
            if (!DeviceUtils.isEqual(url, adjusted)) {
                Logger.log("Migration, location, id=" + info.getId() + ", " + url + " replaced with " + adjusted);
                info.setLandscapeId(adjusted);
                info.apply();
            }
        }

        LocationManager locationManager = Host.shared.getModel().getLocationManager();
        location.LocationInfo geoLocationInfo = locationManager.getMyGeoLocation();
        if (geoLocationInfo != null) {
            String landscapeUrl = geoLocationInfo.getLandscape();
            if (landscapeUrl != null) {
                String adjusted = renameLocation(landscapeUrl);
                if (!DeviceUtils.isEqual(landscapeUrl, adjusted)) {
                    Logger.log("Migration, geoLocationInfo, " + landscapeUrl + " replaced with " + adjusted);
                    geoLocationInfo.setLandscape(adjusted);
                    geoLocationInfo.flushDelta();
                }
            }
        }
        LocationCache.notifyChanged();
        locationManager.pulseWorker();
        finish();
    }
}
