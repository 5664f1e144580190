/*
 * Controls a shown tile layer: its visibility, clearing its tile cache, and removing it.
 */
package app.tileoverlay;

public interface TileLayer {

    public boolean isVisible();

    public void setVisible(boolean value);

    public void clearTileCache();

    public void remove();
}
