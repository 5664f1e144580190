/*
 * Moves the current and forecast provider ids from the geo location into app settings, clearing
 * each id on the location once copied, then finishes synchronously.
 */
package app.migration;

import location.LocationInfo;
import app.host.Host;
import app.weather2.AppSettings;

import rs.core.task.Task2;

public class CurrentForecastMigrationTask extends Task2 {
    @Override
    protected void doStart() {
        LocationInfo info = Host.shared.getModel().getLocationManager().getMyGeoLocation();

        String value = info.getProviderId("current");
        // A null id means nothing to move, so that setting is left untouched.
        if (value != null) {
            AppSettings.INSTANCE.setSelectedProvider("current", value);
            info.setProviderId("current", null);
        }

        value = info.getProviderId("forecast");
        if (value != null) {
            AppSettings.INSTANCE.setSelectedProvider("forecast", value);
            info.setProviderId("forecast", null);
        }

        finish();
    }
}
