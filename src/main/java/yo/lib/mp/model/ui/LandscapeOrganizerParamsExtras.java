/*
 * Key names for extras handed to the landscape organizer. The value, not the constant name, has to
 * match on both sides: some keys are camelCase, such as "locationId", while others carry an
 * "extra_" prefix.
 */
package yo.lib.mp.model.ui;

public final class LandscapeOrganizerParamsExtras {

    /**
     * This is not the same string as YoUiActions.EXTRA_LOCATION_ID, which is "extra_location_id".
     */
    public static final String EXTRA_LOCATION_ID = "locationId";
    public static final String EXTRA_RESOLVED_LOCATION_ID = "resolvedLocationId";
    /**
     * Same string as YoUiActions.RESULT_SELECTED_LANDSCAPE_ID.
     */
    public static final String EXTRA_SELECTED_LANDSCAPE_ID = "selectedLandscapeId";
    public static final String EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY = "extra_gallery_and_camera_buttons_discovery";
    public static final String EXTRA_REPLY_TO_COMMENT_PARAMS = "reply_to_comment_params";
    public static final String EXTRA_SCROLL_TO_LANDSCAPE = "extra_scroll_to_landscape";
    public static final String EXTRA_SCROLL_TO_MIDDLE = "extra_scroll_to_middle";
    public static final String EXTRA_LANDSCAPE_SELECTION_MODE = "extra_landscape_selection_mode";
    public static final String EXTRA_OPEN_ENABLED = "openEnabled";
    public static final String EXTRA_OPEN_CAMERA_ENABLED = "extra_open_camera_enabled";

    public static final LandscapeOrganizerParamsExtras INSTANCE = new LandscapeOrganizerParamsExtras();

    private LandscapeOrganizerParamsExtras() {
    }
}
