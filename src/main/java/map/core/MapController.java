/*
 * Defines the operations the app uses on a map: a ready signal, camera moves and position, zoom
 * limits, markers from resources or bitmaps, tile overlays, click and camera listeners, style
 * loading, projection, UI settings and start, stop and dispose hooks.
 */
package map.core;

import app.tileoverlay.TileLayer;
import app.tileoverlay.TileOverlayOptions2;
import rs.core.event.FunctionSignal;
import rs.core.event.ObjectEventListener;
import callback.BooleanCallback;
import geo.GeoPoint;

public interface MapController {

    FunctionSignal getOnMapReady();

    boolean isMapServiceAvailable();

    TileLayer addTileOverlay(TileOverlayOptions2 options);

    void setOnCameraChangeListener(ObjectEventListener<Object> onMapCameraChange);

    void setOnMarkerClickListener(BooleanCallback onPointMarkerClick);

    CameraPosition2 getCameraPosition();

    void dispose();

    int getMinZoom();

    void setMinZoom(int minZoom);

    int getMaxZoom();

    void setMaxZoom(int maxZoom);

    void setOnMapClickListener(BooleanCallback callback);

    Marker addMarkerFromResource(MarkerIcon options);

    Marker addMarkerFromBitmap(MarkerIcon options);

    void loadStyle(int style_res_id);

    boolean getApplyTransparencyToTiles();

    boolean isInvisibleOverlayTileLoadAllowed();

    void showErrorDialog();

    /**
     * Two overloads exist: this one takes an integer zoom and no animation flag; the next takes a
     * fractional zoom and lets the caller choose animation.
     */
    void moveCamera(GeoPoint geo, int zoom);

    void moveCamera(GeoPoint geo, float zoom, boolean animated);

    VisibleRegion getVisibleRegion();

    boolean getSupportsSettingMinMaxZoom();

    void createMapAndLoadAsync(int style_res_id);

    void onStart();

    void onStop();

    UiSettings getUISettings();

    MapProjection getMapProjection();
}
