/*
 * Supplies raw tile bytes for an x, y position and a size, and can be disposed.
 */
package app.tileoverlay;

public interface TileSource {

    public byte[] getTile(int x, int y, int size);

    public void dispose();
}
