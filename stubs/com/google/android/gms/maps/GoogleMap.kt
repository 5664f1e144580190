// A stand-in for the Google Maps SDK (com.google.android.gms.maps), which is not served on Maven
// Central. It keeps the camera, the markers and the tile overlays of one map, projects with the
// Web Mercator projection of 256-pixel tiles, and asks each tile overlay's TileProvider (on a
// background thread, as the SDK does) for the tiles that cover the view. Only the members the app
// calls.
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import com.google.android.gms.maps.model.VisibleRegion
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

private const val TILE_SIZE = 256

class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition): CameraUpdate = CameraUpdate(cameraPosition)
}

class UiSettings internal constructor() {
    /**
     * These flags are only stored and nothing here reads them, whereas the SDK's UiSettings switch
     * the map's rotate gestures and zoom buttons on or off.
     */
    var isRotateGesturesEnabled: Boolean = true
    var isZoomControlsEnabled: Boolean = false
}

/** Web Mercator projection of a camera over a view of the given size in pixels. */
class Projection internal constructor(
    private val camera: CameraPosition,
    private val width: Int,
    private val height: Int
) {
    private val worldSize = TILE_SIZE * 2.0.pow(camera.zoom.toDouble())
    private val centerX = worldX(camera.target.longitude)
    private val centerY = worldY(camera.target.latitude)

    private fun worldX(longitude: Double) = (longitude + 180.0) / 360.0 * worldSize

    private fun worldY(latitude: Double): Double {
        val phi = Math.toRadians(latitude)
        return (0.5 - ln(tan(PI / 4 + phi / 2)) / (2 * PI)) * worldSize
    }

    fun toScreenLocation(location: LatLng): Point = Point(
        (worldX(location.longitude) - centerX + width / 2.0).toInt(),
        (worldY(location.latitude) - centerY + height / 2.0).toInt())

    fun fromScreenLocation(point: Point): LatLng {
        val x = point.x - width / 2.0 + centerX
        val y = point.y - height / 2.0 + centerY
        val longitude = x / worldSize * 360.0 - 180.0
        val n = PI - 2 * PI * y / worldSize
        val latitude = Math.toDegrees(atan(0.5 * (exp(n) - exp(-n))))
        return LatLng(latitude, longitude)
    }

    val visibleRegion: VisibleRegion
        get() {
            val nearLeft = fromScreenLocation(Point(0, height))
            val nearRight = fromScreenLocation(Point(width, height))
            val farLeft = fromScreenLocation(Point(0, 0))
            val farRight = fromScreenLocation(Point(width, 0))
            return VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                LatLngBounds(nearLeft, farRight))
        }
}

/**
 * One tile overlay: asks its provider for each tile of the view at the camera's whole zoom and keeps
 * what comes back (a null answer or NO_TILE keeps no tile).
 */
class TileOverlay internal constructor(
    private val map: GoogleMap,
    private val provider: TileProvider,
    visible: Boolean,
    val transparency: Float
) {
    /** Tiles received, keyed "zoom/x/y". */
    val tiles: MutableMap<String, Tile> = ConcurrentHashMap()

    private val requested = ConcurrentHashMap.newKeySet<String>()

    var isRemoved = false
        private set

    var isVisible: Boolean = visible
        set(value) {
            field = value
            if (value) map.requestTiles(this)
        }

    fun clearTileCache() {
        tiles.clear()
        requested.clear()
        map.requestTiles(this)
    }

    fun remove() {
        isRemoved = true
        map.removeOverlay(this)
    }

    internal fun request(x: Int, y: Int, zoom: Int, executor: ExecutorService) {
        val key = "$zoom/$x/$y"
        // A key stays in requested even when the provider answers null, so that tile is not asked
        // for again until clearTileCache. The SDK instead may request a tile again later when
        // getTile returned null.
        if (!requested.add(key)) return
        executor.execute {
            if (isRemoved) return@execute
            val tile = provider.getTile(x, y, zoom)
            if (tile != null && tile !== TileProvider.NO_TILE) tiles[key] = tile
        }
    }
}

class GoogleMap internal constructor(private val viewSize: () -> Point) {

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    private val tileExecutor: ExecutorService = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "map-tiles").apply { isDaemon = true }
    }

    private val overlays = mutableListOf<TileOverlay>()

    private val markerList = mutableListOf<Marker>()

    private var nextMarkerId = 0

    private var cameraMoveListener: OnCameraMoveListener? = null

    private var mapClickListener: OnMapClickListener? = null

    private var markerClickListener: OnMarkerClickListener? = null

    private var minZoomPreference = 2f

    private var maxZoomPreference = 21f

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), minZoomPreference)
        private set

    val uiSettings = UiSettings()

    var mapStyle: MapStyleOptions? = null
        private set

    val markers: List<Marker> get() = markerList.toList()

    val tileOverlays: List<TileOverlay> get() = overlays.toList()

    val maxZoomLevel: Float get() = maxZoomPreference

    val minZoomLevel: Float get() = minZoomPreference

    val projection: Projection
        get() {
            val size = viewSize()
            return Projection(cameraPosition, size.x, size.y)
        }

    fun setMaxZoomPreference(maxZoom: Float) {
        maxZoomPreference = maxZoom
    }

    fun setMinZoomPreference(minZoom: Float) {
        minZoomPreference = minZoom
    }

    /**
     * The style JSON is never parsed and the result is always true, while the SDK returns false
     * when the style cannot be parsed.
     */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        mapStyle = style
        return true
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        cameraMoveListener = listener
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker("m${nextMarkerId++}", options)
        markerList.add(marker)
        return marker
    }

    fun addTileOverlay(options: TileOverlayOptions): TileOverlay {
        val overlay = TileOverlay(this, checkNotNull(options.tileProvider), options.isVisible,
            options.transparency)
        overlays.add(overlay)
        requestTiles(overlay)
        return overlay
    }

    fun moveCamera(update: CameraUpdate) {
        val zoom = update.position.zoom.coerceIn(minZoomPreference, maxZoomPreference)
        cameraPosition = CameraPosition(update.position.target, zoom)
        cameraMoveListener?.onCameraMove()
        overlays.toList().forEach { requestTiles(it) }
    }

    /** The stand-in has no animation: the camera goes to the end position at once. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun clear() {
        markerList.clear()
        overlays.toList().forEach { it.remove() }
    }

    /** A tap on the view at the given screen point, as the map's touch handling reports it. */
    fun performClick(point: Point) {
        mapClickListener?.onMapClick(projection.fromScreenLocation(point))
    }

    /** A tap on a marker. */
    fun performMarkerClick(marker: Marker): Boolean =
        markerClickListener?.onMarkerClick(marker) ?: false

    internal fun removeOverlay(overlay: TileOverlay) {
        overlays.remove(overlay)
    }

    /** Asks the overlay for every tile of the view at the camera's whole zoom. */
    internal fun requestTiles(overlay: TileOverlay) {
        if (!overlay.isVisible || overlay.isRemoved) return
        val zoom = floor(cameraPosition.zoom).toInt()
        val scale = 2.0.pow(zoom.toDouble()) / 2.0.pow(cameraPosition.zoom.toDouble())
        val size = viewSize()
        val p = Projection(CameraPosition(cameraPosition.target, zoom.toFloat()), size.x, size.y)
        val topLeft = p.fromScreenLocation(Point(0, 0))
        val bottomRight = p.fromScreenLocation(Point((size.x * scale).toInt(), (size.y * scale).toInt()))
        val n = 1 shl zoom
        val worldTopLeft = tileOf(topLeft, zoom)
        val worldBottomRight = tileOf(bottomRight, zoom)
        val y0 = worldTopLeft.y.coerceIn(0, n - 1)
        val y1 = worldBottomRight.y.coerceIn(0, n - 1)
        for (y in y0..y1) {
            for (xx in worldTopLeft.x..worldBottomRight.x) {
                val x = ((xx % n) + n) % n
                overlay.request(x, y, zoom, tileExecutor)
            }
        }
    }

    private fun tileOf(point: LatLng, zoom: Int): Point {
        val worldSize = TILE_SIZE * 2.0.pow(zoom.toDouble())
        val p = Projection(CameraPosition(LatLng(0.0, 0.0), zoom.toFloat()), 0, 0)
        val s = p.toScreenLocation(point)
        return Point(floor((s.x + worldSize / 2) / TILE_SIZE).toInt(),
            floor((s.y + worldSize / 2) / TILE_SIZE).toInt())
    }
}
