package app.tileoverlay

/**
 * Specifier for a tile overlay.
 *
 * @param transparency transparency of the overlay
 * @param visible is the overlay rendered or not
 */

data class YoTileOverlayOptions(
    val provider: TileSource,
    val transparency: Float = 0f,
    val visible: Boolean = true,
    val id: String,
    val workInMainThread: Boolean = true,
)
