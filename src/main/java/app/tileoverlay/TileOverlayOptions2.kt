package app.tileoverlay

/**
 * Specifier for a tile overlay.
 *
 * @param transparency transparency of the overlay
 * @param visible is the overlay rendered or not
 */

data class TileOverlayOptions2(
    val provider: TileSource,
    val transparency: Float = 0f,
    val isVisible: Boolean = true,
    val id: String,
    val isWorkInMainThread: Boolean = true,
)
