/*
 * Builds LocationParams from a Bundle: a required location id string and a home flag. If the id is
 * missing, IllegalStateException is thrown. The home flag defaults to false when absent.
 */
package app.location3;

import android.os.Bundle;

import app.location.ui.LocationParams;

public abstract class LocationArgsParser {

    public static final LocationParams fromBundle(Bundle bundle) {
        return parseBundle(bundle);
    }

    private static final LocationParams parseBundle(Bundle bundle) {
        String value = bundle.getString("extra_location_id");
        if (value == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }

        boolean isHome = bundle.getBoolean("extra_is_home", false);
        return new LocationParams(value, isHome);
    }
}
