/*
 * Adapts the Maps SDK GoogleMap to the MapController interface, converting between GeoPoint,
 * GeoRegion and ScreenPoint and the SDK's LatLng, bounds and Point types. createMapAndLoadAsync
 * first initializes the renderer, then puts a SupportMapFragment in the given container and
 * requests the map. The getMapAsync callback stores the map, wires the click listeners, sets
 * initialized and emits onMapReady. Most other members read or write map, which is lateinit, so
 * callers must wait for onMapReady or Kotlin throws UninitializedPropertyAccessException. Tile
 * overlays pull tiles from a TileOverlayOptions2 provider, built either on the main dispatcher or
 * on the SDK's tile thread.
 */
package yo.host.map

import android.app.Activity
import android.graphics.Bitmap

import androidx.annotation.RawRes
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.MapsInitializer.Renderer
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions.loadRawResourceStyle
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import map.core.CameraPosition2
import geo.GeoPoint
import geo.GeoRegion
import map.core.MapController
import map.core.Marker as MapMarker
import map.core.MarkerIcon
import map.core.MapProjection
import map.core.UiSettings
import map.core.VisibleRegion
import map.core.ScreenPoint

import callback.BooleanCallback

import app.tileoverlay.TileLayer
import app.tileoverlay.TileOverlayOptions2

import rs.core.debug
import rs.core.print
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener

import runtime.Clock

private const val TILE_SIZE = 256

private const val LOG_TAG = "YoRadar::YoGoogleMap"

/**
 * Wraps the Maps SDK marker so callers see only MapMarker; every property forwards to the underlying
 * marker.
 */
private fun toIMarker(marker: Marker) = object : MapMarker {
    override fun getId(): String = marker.id

    override fun setVisible(value: Boolean) {
        marker.isVisible = value
    }

    fun showBubble() {
        marker.showInfoWindow()
    }
}

private fun toPoint(point: ScreenPoint) = android.graphics.Point(point.x, point.y)

private fun toScreenPoint(point: android.graphics.Point) = ScreenPoint(point.x, point.y)

class YoGoogleMap (
    private val activity: Activity
    ): MapController {

    companion object {

        const val GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11

        fun convertToGoogleLatLng(point: GeoPoint): LatLng =
            LatLng(point.latitude, point.longitude)

        fun convertToYoLatLng(point: LatLng): GeoPoint =
            GeoPoint(point.latitude, point.longitude)

        /**
         * The southwest corner goes first and the northeast corner second, the order in which
         * GeoRegion's constructor takes them.
         */
        fun convertToYoLatLngBounds(bounds: LatLngBounds): GeoRegion =
            GeoRegion(
                convertToYoLatLng(bounds.southwest),
                convertToYoLatLng(bounds.northeast))
    }

    // Created on the first getUISettings call; its setters go through map, so they also need the
    // map to be ready.
    private val uISettingsInstance by lazy { YoGoogleMapUISettingsInstanceClosure2x1(this) }

    override fun getSupportsSettingMinMaxZoom(): Boolean = true

    private val onMapReady = FunctionSignal()

    override fun getOnMapReady(): FunctionSignal = onMapReady

    override fun getApplyTransparencyToTiles() = false

    override fun isInvisibleOverlayTileLoadAllowed(): Boolean = false

    // Assigned only in the loadMapAsync callback; dispose checks initialized before touching it
    // for that reason.
    internal lateinit var map: GoogleMap

    private lateinit var mapFragment: SupportMapFragment

    // Holds the renderer the SDK reports once initialization finishes, which is not necessarily
    // the LATEST renderer that was requested.
    private var mapRenderer: Renderer? = null

    private var mapRendererInitialized = false

    // Becomes true in the same callback that assigns map, so it is a safe test for whether map can
    // be read.
    private var initialized = false

    // The cast requires the activity to be an AppCompatActivity, or it throws ClassCastException.
    // commit() only schedules the transaction, so the fragment may not be attached yet when
    // loadMapAsync calls getMapAsync on it.
    private fun createMapFragment(containerId: Int) {
        val mapFragment = SupportMapFragment()
        (activity as AppCompatActivity).supportFragmentManager
            .beginTransaction()
            .replace(containerId, mapFragment)
            .commit()
        this.mapFragment = mapFragment
    }

    // Receives the tapped location as a GeoPoint; the private setter means it changes only through
    // setOnMapClickListener.
    var onMapClickListener: BooleanCallback? = null
        private set

    override fun setOnMapClickListener(listener: BooleanCallback?) {
        onMapClickListener = listener
    }

    var onMarkerClickListener: BooleanCallback? = null
        private set



    override fun setOnMarkerClickListener(listener: BooleanCallback?) {
        onMarkerClickListener = listener
    }

    private fun doCreateMapAndLoadAsync(containerId: Int) {
        createMapFragment(containerId)
        loadMapAsync()

    }

    // The title is set only when present, and alpha is fixed at 0.9. The icon must be non-null and
    // a Bitmap: checkNotNull throws IllegalStateException and the cast throws ClassCastException.
    // The SDK marker is wrapped, so callers only see MapMarker.
    override fun addMarkerFromBitmap(markerOptions: MarkerIcon): MapMarker {
        val options = MarkerOptions()
        if (markerOptions.title != null) {
            options.title(markerOptions.title)
        }
        options.alpha(0.9f)
        options.position(convertToGoogleLatLng(markerOptions.position))
        options.icon(BitmapDescriptorFactory.fromBitmap(checkNotNull(markerOptions.icon) as Bitmap))
        val marker = checkNotNull(map.addMarker(options))
        return toIMarker(marker)
    }

    // Works like addMarkerFromBitmap, except that the icon comes from iconResource through
    // BitmapDescriptorFactory.fromResource and no title is set.
    override fun addMarkerFromResource(markerOptions: MarkerIcon): MapMarker {
        val options = MarkerOptions()
        options.alpha(0.9f)
        options.position(convertToGoogleLatLng(markerOptions.position))
        options.icon(BitmapDescriptorFactory.fromResource(markerOptions.iconResource))
        val marker = checkNotNull(map.addMarker(options))
        return toIMarker(marker)
    }

    // Turns a TileOverlayOptions2 into an SDK tile overlay and returns a TileLayer whose members
    // forward to that overlay. The SDK calls the TileProvider on worker threads. With
    // isWorkInMainThread, runBlocking holds the worker thread while the tile is built on
    // Dispatchers.Main; otherwise the tile is built in place. Each tile is declared as 256 by 256
    // pixels and carries whatever bytes the provider returns.
    override fun addTileOverlay(tileOverlayOptions: TileOverlayOptions2): TileLayer {
        debug("YoRadar::YoGoogleMap", "addTileOverlay: $tileOverlayOptions")
        val options = TileOverlayOptions()
        options.visible(tileOverlayOptions.isVisible)
        options.transparency(tileOverlayOptions.transparency)
        val tileProvider: TileProvider
        if (tileOverlayOptions.isWorkInMainThread) {
            tileProvider = TileProvider { x, y, z ->
                val tile = runBlocking {
                    mainThreadScope.async {
                        Tile(
                            256,
                            256,
                            tileOverlayOptions.provider.getTile(x, y, z))
                    }.await()
                }
                tile
            }
            } else {
                tileProvider = TileProvider { x, y, z ->
                    check(!Clock.get().isCurrentThread)
                    Tile(
                        256,
                        256,
                        tileOverlayOptions.provider.getTile(x, y, z))
                }
            }
        options.tileProvider(tileProvider)
        // checkNotNull turns a null overlay from the SDK into an IllegalStateException here,
        // instead of a failure later on.
        val overlay = checkNotNull(map.addTileOverlay(options))
        return object : TileLayer {
            override fun clearTileCache() {
                overlay.clearTileCache()
            }

            override fun isVisible(): Boolean = overlay.isVisible

            override fun setVisible(value: Boolean) {
                overlay.isVisible = value
            }

            override fun remove() {
                overlay.remove()
            }
        }
    }

    // When mapRendererInitialized is false, the fragment is created only from the MapsInitializer
    // callback, after the reported renderer is stored. Otherwise it is created at once. Both paths
    // end in loadMapAsync, so onMapReady fires only after the fragment exists and the map has
    // arrived.
    override fun createMapAndLoadAsync(containerId: Int) {
        if (!mapRendererInitialized) {
            MapsInitializer.initialize(activity,
                Renderer.LATEST,
                { renderer ->
                    print("YoRadar::YoGoogleMap", "handleMapRendererInitialized: $renderer")
                    mapRenderer = renderer
                    doCreateMapAndLoadAsync(containerId)
                })
        } else {
            doCreateMapAndLoadAsync(containerId)
        }
    }

    // Removes the camera listener and clears the map's objects only if the map ever arrived;
    // before that, map is unset and there is nothing to undo.
    override fun dispose() {
        if (initialized) {
            map.setOnCameraMoveListener(null)
            map.clear()
        }
    }

    // Copies only the target and the zoom; the SDK position's tilt and bearing are dropped.
    override fun getCameraPosition(): CameraPosition2 {
            val cameraPosition = map.cameraPosition
            return CameraPosition2(
                convertToYoLatLng(cameraPosition.target),
                cameraPosition.zoom
            )
    }

    // toInt truncates the SDK's float zoom, so a maximum of 20.7 is reported as 20.
    override fun getMaxZoom(): Int = map.maxZoomLevel.toInt()

    override fun getMinZoom(): Int = map.minZoomLevel.toInt()

    override fun getMapProjection(): MapProjection = object : MapProjection {
            override fun fromScreenLocation(point: ScreenPoint): GeoPoint =
                convertToYoLatLng(map.projection.fromScreenLocation(toPoint(point)))

            override fun toScreenLocation(latLng: GeoPoint): ScreenPoint =
                toScreenPoint(
                    map.projection.toScreenLocation(convertToGoogleLatLng(latLng)))
        }

    // The int is widened to the float preference the SDK uses, so 15 becomes 15.0f.
    override fun setMaxZoom(maxZoom: Int) =
        run {
            print("YoRadar::YoGoogleMap", "maxZoom -> $maxZoom")
            map.setMaxZoomPreference(maxZoom.toFloat())
        }

    override fun setMinZoom(minZoom: Int) =
        run {
            print("YoRadar::YoGoogleMap", "minZoom -> $minZoom")
            map.setMinZoomPreference(minZoom.toFloat())
        }

    override fun getUISettings(): UiSettings = uISettingsInstance

    // The bounds come first, then the four corners in the order farRight, nearRight, nearLeft,
    // farLeft, which is how VisibleRegion's constructor takes them by position.
    override fun getVisibleRegion(): VisibleRegion {
            val projection = map.projection
            val region = projection.visibleRegion
            return VisibleRegion(
                convertToYoLatLngBounds(region.latLngBounds),
                convertToYoLatLng(region.farRight),
                convertToYoLatLng(region.nearRight),
                convertToYoLatLng(region.nearLeft),
                convertToYoLatLng(region.farLeft))
    }

    // True only for ConnectionResult.SUCCESS; every other status, including one that needs an
    // update, counts as unavailable.
    override fun isMapServiceAvailable(): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        return (availability.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS)
    }

    // initialized is set before onMapReady.emit, so listeners that react to the signal can already
    // use map and dispose.
    fun loadMapAsync() {
        mapFragment.getMapAsync { googleMap ->
            map = googleMap
            googleMap.setOnMapClickListener { latLng ->
                onMapClickListener?.invoke(
                    convertToYoLatLng(latLng)
                )
            }
            // The result is true when a listener is set and its invoke result is non-null. The SDK
            // treats true as consumed and then skips its default centring and info window.
            googleMap.setOnMarkerClickListener { marker ->
                onMarkerClickListener?.invoke(toIMarker(marker)) != null
            }
            initialized = true
            onMapReady.emit(true)
        }
    }

    // Reads a map style from the raw resource xId and applies it; map must already be ready.
    override fun loadStyle(@RawRes xId: Int) {
        val options = loadRawResourceStyle(activity, xId)
        map.setMapStyle(options)
    }

    // A negative zoom skips the zoom() call, so only the target is set on the builder. animate
    // chooses animateCamera over an immediate moveCamera. Example: zoom -1f with animate true
    // animates toward the location without calling zoom().
    override fun moveCamera(location: GeoPoint, zoom: Float, animate: Boolean) {
        val position = CameraPosition.Builder()
            .target(convertToGoogleLatLng(location))
        if (zoom >= 0.0f) {
            position.zoom(zoom)
        }
        val cameraUpdate = newCameraPosition(position.build())
        if (animate)
            map.animateCamera(cameraUpdate)
        else
            map.moveCamera(cameraUpdate)
    }

    // An integer variant that never animates. Zoom 12 becomes 12.0f, and a negative value skips
    // zoom() as in the float overload.
    override fun moveCamera(location: GeoPoint, zoom: Int) {
        val position = CameraPosition.Builder()
            .target(convertToGoogleLatLng(location))
        if (zoom >= 0) {
            position.zoom(zoom.toFloat())
        }
        val cameraUpdate = newCameraPosition(position.build())
        map.moveCamera(cameraUpdate)
    }

    // A null value removes the move listener; otherwise each camera move passes this class's
    // current CameraPosition2 to the listener.
    override fun setOnCameraChangeListener(value: ObjectEventListener<Any?>?) {
        if (value == null) {
            map.setOnCameraMoveListener(null)
        } else {
            map.setOnCameraMoveListener {
                value.onEvent(cameraPosition)
            }
        }
    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    // Reads the current Play services status again and lets GoogleApiAvailability show its dialog
    // for that code, using GOOGLE_API_ERROR_DIALOG_REQUEST_CODE as the request code.
    override fun showErrorDialog() {
        val errorCode = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(activity)
        GoogleApiAvailability.getInstance()
            .showErrorDialogFragment(
                activity,
                errorCode,
                GOOGLE_API_ERROR_DIALOG_REQUEST_CODE)
    }

    // Runs the main-thread tile builds that addTileOverlay requests when isWorkInMainThread is
    // set.
    private val mainThreadScope = CoroutineScope(Dispatchers.Main)
}
