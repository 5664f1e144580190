/*
 * Intent action names, each under the "yo.lib.mp.ui." prefix, together with the extra and result
 * keys that go with them.
 */
package yo.lib.mp.model.ui;

public final class YoUiActions {
    public static final String ACTION_CURRENT_WEATHER_SETTINGS = "yo.lib.mp.ui.ACTION_CURRENT_WEATHER_SETTINGS";
    public static final String ACTION_FORECAST_WEATHER_SETTINGS = "yo.lib.mp.ui.ACTION_FORECAST_WEATHER_SETTINGS";
    public static final String ACTION_PICK_LANDSCAPE = "yo.lib.mp.ui.ACTION_PICK_LANDSCAPE";
    public static final String ACTION_SHOW_FULL_VERSION_OFFER = "yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER";

    public static final String EXTRA_LOCATION_ID = "extra_location_id";
    /**
     * The same strings as SubscriptionConstants.EXTRA_SALE_MODE and EXTRA_FEATURE_PAGE_INDEX, so
     * either constant reads the same extra.
     */
    public static final String EXTRA_SALE_MODE = "saleMode";
    public static final String EXTRA_FEATURE_PAGE_INDEX = "pageIndex";
    /**
     * The same strings as the matching keys in LandscapeOrganizerParamsExtras.
     */
    public static final String EXTRA_RESOLVED_LOCATION_ID = "resolvedLocationId";
    public static final String EXTRA_LANDSCAPE_SELECTION_MODE = "extra_landscape_selection_mode";

    /**
     * This has the same value as LandscapeOrganizerParamsExtras.EXTRA_SELECTED_LANDSCAPE_ID.
     */
    public static final String RESULT_SELECTED_LANDSCAPE_ID = "selectedLandscapeId";
    public static final YoUiActions INSTANCE = new YoUiActions();

    private YoUiActions() {
    }
}
