/*
 * Empty interface that only inherits ListExtras; ExtendedMarker builds on it.
 */
package app.base;

public interface BaseMarker extends ListExtras {
}
