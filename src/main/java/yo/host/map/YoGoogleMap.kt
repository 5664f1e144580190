package yo.host.map

import com.google.android.gms.maps.model.Marker
import maps.IMarker
import maps.ScreenPoint

private const val TILE_SIZE = 256

private const val LOG_TAG = "YoRadar::YoGoogleMap"

/**
 * Wraps the Maps SDK marker so callers see only IMarker; every property forwards to the underlying
 * marker.
 */
private fun Marker.toIMarker() = object : IMarker {
    override val id: String get() = this@toIMarker.id

    override var isVisible: Boolean
        get() = this@toIMarker.isVisible
        set(value) {
            this@toIMarker.isVisible = value
        }

    override fun showBubble() {
        showInfoWindow()
    }
}

/**
 * Converts between the shared ScreenPoint and Android's Point without changing the coordinates.
 */
private fun ScreenPoint.toPoint() = android.graphics.Point(x, y)

private fun android.graphics.Point.toScreenPoint() = ScreenPoint(x, y)
