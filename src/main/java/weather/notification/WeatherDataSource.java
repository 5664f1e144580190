package weather.notification;

import app.location2.Location3;
import app.moment.MomentModel;
import app.time.Moment;

/**
 * What the ongoing notification is built from: the notification's location, its moment model
 * (the current weather) and the timeline that the forecast rows show (moved by a tap on a
 * forecast item, back to live after a while).
 */
public interface WeatherDataSource {
    Location3 getLandscape();

    MomentModel getMoment();

    Moment getRadarSource();
}
