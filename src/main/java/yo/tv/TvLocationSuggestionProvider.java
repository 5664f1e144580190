/*
 * Suggestion provider that answers queries only in TV mode; in any other mode query returns a null
 * cursor instead of delegating to the base provider.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import app.system.AppBootstrap;
import app.analytics.Logger;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		Logger.d("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + AppBootstrap.isTv);
		return AppBootstrap.isTv ? super.query(uri, projection, selection, selectionArgs, sortOrder) : null;
	}
}
