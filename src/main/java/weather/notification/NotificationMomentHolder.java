/*
 * Creates a location model for notifications with forced updates and visible current weather,
 * wraps it in a moment model, and assigns that model's moment to its own timeline. For
 * WeatherDataSource callers, the location serves as the landscape and the timeline as the radar
 * source. dispose releases the moment model before the location and sets both to null.
 */
package weather.notification;

import app.host.Host;

import app.location2.Location3;

import app.moment.MomentModel;

import app.time.Moment;

public class NotificationMomentHolder implements WeatherDataSource {

  private Location3 model;
  private MomentModel moment;
  private Moment timeline = new Moment();

  NotificationMomentHolder() {
    model = new Location3(Host.shared.getModel().getLocationManager(), "notification");

    model.locationLoader.setForceUpdate(true);
    model.locationLoader.getCurrentWeather().setVisible(true);

    moment = new MomentModel(model, "Notification moment model");
    moment.requestValidate();

    timeline.assign(moment.getMoment());
  }

  public void dispose() {
    moment.dispose();
    moment = null;
    model.dispose();
    model = null;
  }

  public Location3 getModel() {
    return model;
  }

  public MomentModel getMoment() {
    return moment;
  }

  Moment getTimeline() {
    return timeline;
  }

  @Override
  public Location3 getLandscape() {
    return model;
  }

  /**
   * The timeline the forecast rows show.
   */
  @Override
  public Moment getRadarSource() {
    return timeline;
  }
}
