/*
 * Empty interface extending ExtendedMarker, carrying ListExtras through BaseMarker.
 */
package app.base;

public interface FinalMarker extends ExtendedMarker {
}
