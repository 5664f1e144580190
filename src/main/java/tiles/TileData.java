package tiles;

import radar.tile.TileCoord;
import radar.tile.TileParams;

/**
 * One radar tile: the params it was asked for, its image bytes once they came, its load state and
 * when the load ended.
 */
public class TileData {
    /** Width and height of a tile image in pixels. */
    public static final int tileSize = 256;

    private final TileParams params;

    /** Empty until the load ends: the map's provider hands it on for a tile still loading. */
    private byte[] bytes = new byte[0];

    private TileState state = TileState.STATE_DEFAULT;

    private long loadedAt;

    public TileData(TileParams params) {
        this.params = params;
    }

    public TileParams getParams() {
        return params;
    }

    public TileParams getTileParams() {
        return params;
    }

    public TileCoord getCoord() {
        return params.getBaseTileParams();
    }

    public byte[] getBytes() {
        return bytes;
    }

    public TileState getState() {
        return state;
    }

    public long getLoadedAt() {
        return loadedAt;
    }

    public boolean isLoaded() {
        return state == TileState.STATE_LOADED;
    }

    public boolean isLoading() {
        return state == TileState.STATE_LOADING;
    }

    public boolean isError() {
        return state == TileState.STATE_ERROR;
    }

    public boolean hasError() {
        return isError();
    }

    /** No image: nothing came yet, or the answer was empty. */
    public boolean isEmpty() {
        return bytes == null || bytes.length == 0;
    }

    void setLoading() {
        state = TileState.STATE_LOADING;
    }

    /** The end of a load: the bytes that came (an error image where it failed) and the time. */
    void setResult(byte[] bytes, boolean success, long time) {
        this.bytes = bytes;
        this.state = success ? TileState.STATE_LOADED : TileState.STATE_ERROR;
        this.loadedAt = time;
    }

    @Override
    public String toString() {
        return params + ", state=" + state;
    }
}
