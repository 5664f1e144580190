/*
 * Declares an empty abstract base type for ongoing notification classes.
 */
package weather.notification;

public abstract class OngoingNotificationBase {
}
