// A stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model), which are
// not served on Maven Central. Only the members the app calls; values are kept as given.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Coordinates are kept exactly as given, and equality is by identity. The SDK's LatLng clamps
 * latitude to -90..90, wraps longitude into -180..180 and compares by value.
 */
class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double) {
    override fun toString() = "lat/lng: ($latitude,$longitude)"
}

/**
 * There is no check of the corners, unlike the SDK, which throws IllegalArgumentException when
 * southwest lies north of northeast.
 */
class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng)

class VisibleRegion(
    @JvmField val nearLeft: LatLng,
    @JvmField val nearRight: LatLng,
    @JvmField val farLeft: LatLng,
    @JvmField val farRight: LatLng,
    @JvmField val latLngBounds: LatLngBounds
)

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float) {

    class Builder {
        private var target: LatLng = LatLng(0.0, 0.0)
        private var zoom: Float = 0f

        fun target(target: LatLng): Builder {
            this.target = target
            return this
        }

        fun zoom(zoom: Float): Builder {
            this.zoom = zoom
            return this
        }

        fun build(): CameraPosition = CameraPosition(target, zoom)
    }
}

class BitmapDescriptor internal constructor(val bitmap: Bitmap?, val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image, 0)

    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(null, resourceId)
}

class MarkerOptions {
    var title: String? = null
        private set
    var alpha: Float = 1f
        private set
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun title(title: String?): MarkerOptions = apply { this.title = title }
    fun alpha(alpha: Float): MarkerOptions = apply { this.alpha = alpha }
    fun position(position: LatLng): MarkerOptions = apply { this.position = position }
    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { this.icon = icon }
}

class Marker internal constructor(val id: String, val options: MarkerOptions) {
    var isVisible: Boolean = true
    var isInfoWindowShown: Boolean = false
        private set

    fun showInfoWindow() {
        isInfoWindowShown = true
    }
}

/** A map tile: its size in pixels and its encoded image (null where the provider had none). */
class Tile(@JvmField val width: Int, @JvmField val height: Int, @JvmField val data: ByteArray?) {
    /** The decoded image, or null where the data is missing or not an image. */
    fun decode(): Bitmap? = data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
}

fun interface TileProvider {
    fun getTile(x: Int, y: Int, zoom: Int): Tile?

    companion object {
        @JvmField
        val NO_TILE = Tile(-1, -1, null)
    }
}

class TileOverlayOptions {
    var isVisible: Boolean = true
        private set
    var transparency: Float = 0f
        private set
    var tileProvider: TileProvider? = null
        private set

    fun visible(visible: Boolean): TileOverlayOptions = apply { isVisible = visible }
    fun transparency(transparency: Float): TileOverlayOptions = apply { this.transparency = transparency }
    fun tileProvider(tileProvider: TileProvider): TileOverlayOptions = apply { this.tileProvider = tileProvider }
}
