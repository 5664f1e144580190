/*
 * Handle to a map marker, exposing its id and a visibility toggle.
 */
package map.core;

public interface Marker {
    String getId();

    void setVisible(boolean value);
}
