/*
 * Empty abstract type that declares no fields or methods of its own.
 */
package weather.notification;

public abstract class WidgetHelper {
}
