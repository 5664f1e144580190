/*
 * Location suggestion provider for global search that returns no results on TV devices and
 * otherwise runs the parent's network lookup unchanged.
 */
package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import app.system.AppBootstrap;
import app.analytics.Logger;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {

	/**
	 * do not do search when TV UI 
	 * for global search
	 * 
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Logger.log("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + AppBootstrap.isTv);
		// Returning null rather than an empty cursor gives the caller no cursor at all.
		if(AppBootstrap.isTv) return null;
		
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

}
