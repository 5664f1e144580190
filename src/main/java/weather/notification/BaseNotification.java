/*
 * An empty abstract base type that declares no fields or methods.
 */
package weather.notification;

public abstract class BaseNotification {

}
