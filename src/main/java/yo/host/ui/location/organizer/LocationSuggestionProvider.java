/*
 * Supplies Android search suggestions for locations. query takes the last URI path segment as the
 * typed text and asks the location autocomplete server for up to 20 matches over OkHttp. It turns
 * the JSON array reply into MatrixCursor rows in the SearchManager suggestion columns. Server URL
 * and language are read on the first query that finds them unset and kept in fields. Failures and
 * empty results become one error row, or an empty cursor for a TV authority, and the write methods
 * and getType do nothing.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import debug.DebugFlags;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.locale.LocaleManager;

import app.net.EventBusHolder;
import app.net.OkHttpUtil;

import app.analytics.Logger;
import app.system.SystemContext;

import server.AutocompleteUrls;
import server.ServerConfig;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.core.RsError;

import suggest.SuggestionData;

import app.time2.NameHashes;

import pelbevik.IconResources;

import yo.app.R;

public class LocationSuggestionProvider extends ContentProvider {
	/**
	 * Set lazily by query; if the config returns null, the next query tries again.
	 */
	private String myServerUrl;
	private String myLanguage;

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// Returning false tells Android that setup is not done here; all setup happens lazily in
		// query.
		return false;
	}
	
	/**
	 * A location id as typed: a geonames number, bare or with its "gn:" prefix.
	 */
	private static boolean isLocationId(String text) {
		// For example "gn:123" gives "123" and passes; "gn:" gives "" and fails, as does "gn:12a".
		String id = text.startsWith("gn:") ? text.substring(3) : text;
		return !id.isEmpty() && id.chars().allMatch(Character::isDigit);
	}

	/**
	 * Copies in 4096-byte chunks until read reports end of stream; neither stream is closed here.
	 */
	private void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[4096];
		while(true) {
			int count = input.read(buffer);
			if(count==-1)break;
			output.write(buffer, 0, count);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Logger.log("LocationSuggestionProvider.query()");
		if(myServerUrl==null) {
			myServerUrl = ServerConfig.getLocationServerUrl();
			myLanguage = LocaleManager.toLanguageCode(LocaleManager.getLocaleName());
		}
	    // Every row added below must give values in exactly this column order.
	    String[] cols = new String[] {
	            BaseColumns._ID,
	            SearchManager.SUGGEST_COLUMN_TEXT_1,
	            SearchManager.SUGGEST_COLUMN_TEXT_2,
	            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
	            SearchManager.SUGGEST_COLUMN_ICON_1,
	            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
	            SearchManager.SUGGEST_COLUMN_CONTENT_TYPE
	    };

	    MatrixCursor cursor = new MatrixCursor(cols);
	    int iconIndex = R.drawable.ic_yowindow_card;
    	// When the URI ends with the plain suggestion path segment, nothing was typed, so the
    	// query becomes empty.
    	String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
	    if(SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
	    	query = "";
	    }
	    String source = uri.getAuthority();
	    // A provider whose authority contains ".tv" shows no error rows, only real matches or an
	    // empty cursor.
	    boolean isTv = source.indexOf(".tv") != -1;
	    String urlString;
	    try {
	    	// the encoded result is not used, the query is passed on as it is
	    	URLEncoder.encode(query, "utf-8");
	    } catch (UnsupportedEncodingException e) {
			Logger.recordException(e);
			return null;
		}
	    String server = myServerUrl;
	    if(server==null) {
	    	Logger.warning("serverUrl is null");
	    	return null;
	    }
	    // Text of two characters or fewer returns an empty cursor without a request unless it is a
	    // location id. For example "ny" stops here, while "12" goes on to the server.
	    if(!isLocationId(query) && (query.length() <= 2)) {
	    	return cursor;
	    } 
	    urlString = AutocompleteUrls.buildAutocompleteUrl(server, query, myLanguage, 20, "full_search");
	    boolean isConnected = false;
	    JSONArray records = null;
	    InputStream input = null;
	    OutputStream output = null;
	    Exception error = null;
	    try {
		    error = null;
	    	if(EventBusHolder.isEnabled()) {
	    		// With the internet access lock on, the connectivity check is skipped, so
	    		// isConnected stays false and the user later sees "Network not available".
	    		error = new RsError("internetAccessLocked", "No connection");
	    		((RsError) error).setInternalMessage("InternetAccessLock");
	    	}
		    if(error == null) {
		    	isConnected = SystemContext.getInstance().isDeviceReady();
		    	if(!isConnected) error = new RsError("noConnection", "No connection");
		    }
		    if(error == null) {
			    Logger.log("LocationSuggestionProvider.query(): urlString=" + urlString);
			    
				OkHttpClient.Builder ob = OkHttpUtil.createBuilder(true);
				// Short timeouts keep the search UI from waiting long on a slow server.
				ob.connectTimeout(2, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS);
				OkHttpClient client = ob.build();
				Request.Builder requestBuilder = new Request.Builder();
				requestBuilder.url(urlString);
				Request request = requestBuilder.build();
				Call call = client.newCall(request);
			    
			    Response response = call.execute();
			    if(response == null) {
					Logger.log("LocationSuggestionProvider.query(): response null!");
			    	error = new Exception("response null!");
			    }
			    if(error==null) {
					int responseCode = response.code();
					boolean success = response.isSuccessful();
					Logger.log(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", responseCode, success));
					if(success) {
						input = new BufferedInputStream(response.body().byteStream());
				    	output = new ByteArrayOutputStream();
				    	copy(input, output);
						// The whole body is buffered before decoding, so the UTF-8 conversion
						// never splits a multi-byte character.
						byte[] bytes = ((ByteArrayOutputStream)output).toByteArray();
						Logger.log(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));
						try {
							String json = new String(bytes, "UTF-8");
							records = new JSONArray(json);
			    		}
			    		catch (Exception e) {
			    			// Bad UTF-8 or JSON that is not an array is treated like a network
			    			// failure and falls through to the error row.
			    			error = e;
			    		}
					}
					else {
						error = new RsError("httpError", "Http error " + responseCode);
						response.close();
					}
			    }
			    
		    }
	    }
    	catch (IOException e) {
			error = e;
		}
	    finally {
			// Both streams are closed here whether or not reading succeeded.
			if(input != null) {
        		try {input.close();}
        		catch (IOException e) {e.printStackTrace();}
			}
			if(output != null) {
        		try {output.close();}
        		catch (IOException e) {e.printStackTrace();}
			}
		}
	    if(error == null) {
	    	// An empty result produces a single informational row whose intent data is "error", so
	    	// that row can be told apart from a real location.
	    	if(records.length()==0) {
	    		if(isTv)return cursor;
	    		cursor.addRow(new Object[] {
	    				"0", 
	    				LocaleManager.formatString("Nothing was found for \"{0}\"", query), 
	    				"", 
	    				"error", 
	    				IconResources.errorIcon,
	    				iconIndex,
	    				"application/mime"
	    		});
	    	}
	    	else {
	    		int n = records.length();
	    		for(int i = 0; i < n; i++) {
	    			try {
	    				JSONObject jsonObject = (JSONObject)records.get(i);
	    				String id = jsonObject.getString("geoname_id");
	    				String name = jsonObject.getString("name");
	    				if(DebugFlags.isDebug) {
	    					name = name + " \"" + id + "\"";
	    				}
	    				String value = jsonObject.getString("value");
	    				String suffix = "";
	    				// The secondary line is everything after the first ", " in value. For
	    				// example "Paris, Ile-de-France, France" gives "Ile-de-France, France"; a
	    				// value without a comma gives "".
	    				int comma = value.indexOf(", ");
	    				if(comma != -1) {
	    					suffix = value.substring(comma + 2);
	    				}
		    			cursor.addRow(new Object[] {
		    					id,
		    					name,
		    					suffix,
		    					SuggestionData.toIntentData(jsonObject),
		    					IconResources.locationIcon,
		    					iconIndex,
		    					"application/mime"
		    			});
		    		}
					catch (JSONException e) {
						Logger.recordException(e);
						// A malformed record ends the loop, and the rows built so far are
						// returned.
						return cursor;
					}
	    		}
	    	}
	    }
	    else {
	    	if(isTv) return cursor;
	    	String message = LocaleManager.getString("Network error");
	    	// A device that is connected sees "Network error"; otherwise it sees "Network not
	    	// available".
	    	message = isConnected ? message : LocaleManager.getString("Network not available");
	    	cursor.addRow(new Object[] {
	    			"0",
	    			message,
	    			"",
	    			"error",
	    			IconResources.errorIcon,
	    			iconIndex,
	    			"application/mime"
	    		});
	    }

	    return cursor;
		
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		// getType has no MIME type to report, and insert, delete and update do nothing and report
		// no rows changed, so the provider can only be read.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
