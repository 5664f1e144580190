package mj;

import app.location2.Location3;
import app.moment.MomentModel;
import yo.core.location.LocationManager;
import yo.lib.mp.model.YoModel;

/**
 * The model of one wallpaper engine: the location it shows and the moment of it, kept apart from
 * the app window's own.
 */
public class WallpaperModel {
    private final Location3 location;
    private final MomentModel momentModel;

    public WallpaperModel() {
        location = new Location3(YoModel.INSTANCE.getLocationManager(), "wallpaper");
        momentModel = new MomentModel(location, "wallpaper");
    }

    public Location3 getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    public LocationManager getLocationManager() {
        return location.getLocationManager();
    }
}
