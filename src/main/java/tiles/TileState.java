package tiles;

/**
 * Where the load of one tile stands.
 */
public enum TileState {
    STATE_DEFAULT,
    STATE_LOADING,
    STATE_LOADED,
    STATE_ERROR
}
