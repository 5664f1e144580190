package app.base

/**
 * Marker interface at the root of the marker chain (BaseMarker, ExtendedMarker, FinalMarker);
 * adds no members.
 */
interface ListExtras
