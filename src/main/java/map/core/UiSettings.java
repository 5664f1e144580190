/*
 * Toggles map rotation gestures and on-screen zoom controls.
 */
package map.core;

public interface UiSettings {
    void setRotateGesturesEnabled(boolean value);
    void setZoomControlsEnabled(boolean b);
}
