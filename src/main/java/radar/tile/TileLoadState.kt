package radar.tile

/**
 * Where a tile's load stands, as TileData.resolveState reads it.
 */
enum class TileLoadState {
    DEFAULT,
    LOADING,
    LOADED_LOW_RES,
    LOADED_HIGH_RES,
    ERROR;

    val isError: Boolean get() = this == ERROR

    fun isFailed(): Boolean = this == ERROR

    fun isDone(): Boolean = this == LOADED_LOW_RES || this == LOADED_HIGH_RES
}
