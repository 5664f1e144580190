package suggest;

import org.json.JSONObject;

/**
 * The intent data of a location search suggestion: the server's record as JSON text, which the
 * activity that the suggestion opens reads back (YoActivityInput: its geoname_id).
 */
public final class SuggestionData {
    private SuggestionData() {
    }

    public static String toIntentData(JSONObject record) {
        return record.toString();
    }
}
