/*
 * Empty interface narrowing BaseMarker; FinalMarker extends it in turn.
 */
package app.base;

public interface ExtendedMarker extends BaseMarker {
}
