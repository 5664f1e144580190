/*
 * Converts between geographic coordinates and on-screen pixel points, in both directions.
 */
package map.core;

import geo.GeoPoint;

public interface MapProjection {
    GeoPoint fromScreenLocation(ScreenPoint screenPoint);
    ScreenPoint toScreenLocation(GeoPoint geo);
}
