/*
 * Leanback search screen for locations: typed or spoken text runs an autocomplete download, and
 * its JSON array becomes one row per result. Picking a result resolves its location info and
 * returns the id and name to the calling activity as its result. Each row holds a SearchResultItem
 * whose kind is "error", "info" or a location id; error and info rows are status messages. The
 * query callbacks, the load listener and the click listener share the adapter, the current loader
 * and resultsReady. A search needs onCreate to have built the adapter first.
 */
package yo.tv;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;

import debug.DebugFlags;

import app.device.info.DeviceUtils;

import app.location2.GeoIdUtils;
import app.location2.LocationCache;
import app.location2.LocationInfo;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.json.JsonDownloadTask;
import app.json.JsonUtils;

import app.locale.LocaleManager;

import n6.JsonFieldReader;

import server.AutocompleteUrls;

import org.json.JSONException;
import org.json.JSONObject;

import rs.core.RsError;
import rs.core.event.ObjectEventListener;
import rs.core.event.SimpleEventListener;
import rs.core.task.TaskEvent;

import app.time2.NameHashes;

import app.analytics.Logger;

import app.ui4.LocationInfoLoadFragment;
import app.ui4.LocationSearchPresenter;

import yo.app.R;
import yo.tv.patch.SearchFragmentBase;

public class TvSearchFragment extends SearchFragmentBase implements SearchFragmentBase.SearchResultProvider {

	private final static boolean DEBUG = DebugFlags.verboseChecks;

	/**
	 * Request code that onActivityResult matches to pick out the speech recognizer's answer.
	 */
	private static final int REQUEST_SPEECH = 16;

	private ArrayObjectAdapter leanbackAdapter;

	private final Handler handler;

	private String serverUrl;
	private String language;
	private String query;

	private String locationId;
	private String locationName;

	private JsonDownloadTask locationLoader;
	private LocationInfoLoadFragment locationInfoLoader;

	private int searchPage = 1;

	/**
	 * Listener of the failed load event, kept so that a click on the error row can call it.
	 */
	private TaskEvent.ChangeListener loadStatus;

	/**
	 * True only once a download has finished with at least one element; rows shown before that are
	 * status messages.
	 */
	private boolean resultsReady;
	private RsError loadError;

	public TvSearchFragment() {
		handler = new Handler();
		resultsReady = false;
	}


	private boolean hasPermission(final String permission) {
		final Context context = getActivity();
		return context.getPackageManager().checkPermission(permission, context.getPackageName())
				== PackageManager.PERMISSION_GRANTED;
	}


	private void finishWithLocation(String id, LocationInfo a) {
		// With no info the activity stays open and nothing is returned.
		if (a == null) {
			Logger.info("info is null, skipped");
		}
		else {
			id = GeoIdUtils.normalizeId(id);
			Intent data = new Intent();
			data.putExtra("extraLocationId", id);
			// The name comes from the field set by startLocationInfoLoad, not from a parameter.
			data.putExtra("extraName", locationName);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

	private ObjectEventListener loadListener = new ObjectEventListener() {
		@Override
		public void onEvent(Object e) {
			onLoadFinish((TaskEvent) e);
		}

		public void onLoadFinish(TaskEvent e) {

			// Reads the loader from the field, so it handles whichever download startSearch set
			// last.
			JsonDownloadTask loader = locationLoader;
			RsError error = loader.getError();

			// Removes the Loading row added by startSearch before anything else is shown.
			leanbackAdapter.clear();

			if (error != null) {
				Logger.d("onLoadFinish(), error...\n" + error.getMessage());
				// On failure the loader stays subscribed and assigned, and only an error row is
				// shown; clicking that row calls the stored listener and clears the rows.
				e.freeze();

				Row row = new Row(
						new SearchResultItem("error", LocaleManager.getString("Network error") + ". " + LocaleManager.getString("Click to try again."), null));
				leanbackAdapter.add(row);
				loadStatus = e.getListener();
				loadError = error;
				return;
			}

			// Success and cancellation both detach the listener and clear the field; a cancelled
			// download then adds no rows.
			loader.onFinishSignal.unsubscribe(this);
			locationLoader = null;

			if (loader.isCancelled()) return;

			boolean hasQuery = NameHashes.NameHasher.hasText(query);
			JsonArray a = loader.getJsonArray();
			resultsReady = a.size() > 0;
			// Queries started by onQueryTextChange or onQueryTextSubmit always pass this test,
			// because those reject text that fails hasText and is under 3 chars. For example, an
			// empty array for a 5-char query adds one "Nothing was found" row.
			if (a.size() == 0 && (hasQuery || query.length() > 2)) {
				Row row = new Row(
						new SearchResultItem(
								"info",
								LocaleManager.formatString("Nothing was found for \"{0}\"", query),
								null));
				leanbackAdapter.add(row);
			}

			int len = a.size();
			for (int i = 0; i < len; i++) {
				JsonElement element = a.get(i);
				// Non-object elements are skipped, so resultsReady can be true even when no result
				// row is added.
				if (!(element instanceof JsonObject)) {
					continue;
				}
				JsonObject o = (JsonObject) element;

				String id = JsonUtils.getString(o, "geoname_id");
				String title = JsonUtils.getString(o, "value");
				// The whole object is kept as JSON text; a click parses it again to read the id
				// and name.
				String data = JsonUtils.encodeOrNullLiteral(o);

				Row row = new Row(new SearchResultItem(id, title, data));
				leanbackAdapter.add(row);
			}

		}
	};

	private SimpleEventListener locationInfoListener = new SimpleEventListener() {
		@Override
		public void onEvent() {
			// Detaches and clears the loader first, so a later startLocationInfoLoad does not hit
			// the already-running check.
			locationInfoLoader.subscriptions.unsubscribe(this);
			String locationId = locationInfoLoader.locationId;
			LocationInfo info = locationInfoLoader.locationInfo;
			locationInfoLoader = null;

			if (info != null) {
				finishWithLocation(locationId, info);
			}
		}
	};

	private void startLocationInfoLoad(String id, String name) {

		locationId = id;
		locationName = name;
		// A cached entry finishes at once, with no loader fragment.
		LocationInfo info = LocationCache.findInfo(id);
		if (info != null) {
			finishWithLocation(id, info);
			return;
		}

		// Only one info load may run at a time; a second request while one is pending throws.
		if (locationInfoLoader != null) throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");
		locationInfoLoader = new LocationInfoLoadFragment();
		locationInfoLoader.locationId = locationId;
		locationInfoLoader.locationName = locationName;
		locationInfoLoader.subscriptions.addListener(locationInfoListener);
		// The loader fragment replaces the search fragment and is added to the back stack, so
		// popping it brings the search fragment back.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.search_fragment, locationInfoLoader)
				.addToBackStack(null)
				.commit();
	}


	private void startSearch(String q) {
		query = q;
		// Cleared until the new download reports, so hasSearchResults is false in the meantime.
		resultsReady = false;
		if (locationLoader != null) {
			// A running download is cancelled before its replacement starts.
			locationLoader.cancel();
		}
		String url = AutocompleteUrls.buildAutocompleteUrl(serverUrl, q, language, 100, "tv");

		// Placeholder row that loadListener clears when the download finishes.
		Row row = new Row(new SearchResultItem("info", LocaleManager.getString("Loading") + "...", null));
		leanbackAdapter.add(row);

		locationLoader = new JsonDownloadTask(url);
		locationLoader.onFinishSignal.add(loadListener);
		locationLoader.start();
	}

	@Override
	public boolean onQueryTextChange(String newQuery) {
		leanbackAdapter.clear();
		// Text is searched when hasText accepts it or it has at least 3 chars; otherwise the rows
		// stay cleared and false is returned.
		if (!NameHashes.NameHasher.hasText(newQuery) && newQuery.length() < 3) return false;
		// Empty text never starts a search, even if hasText accepts it.
		if (!TextUtils.isEmpty(newQuery)) {
			startSearch(newQuery);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		leanbackAdapter.clear();
		if (!NameHashes.NameHasher.hasText(query) && query.length() < 3) return false;
		if (!TextUtils.isEmpty(query)) {
			startSearch(query);
		}
		return true;
	}

	public void focusSearchBar() {
		getView().findViewById(R.id.lb_search_bar).requestFocus();
	}

	public boolean hasSearchResults() {
		// Needs both rows and a finished non-empty download, so Loading, error or "Nothing was
		// found" rows alone count as no results.
		return leanbackAdapter.size() > 0 && resultsReady;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SPEECH) {
			if (resultCode != Activity.RESULT_OK) {
				// A cancelled voice search moves focus to the speech orb only when no results are
				// shown.
				if (!hasSearchResults()) {
					if (DEBUG) Log.v("SearchFragment", "Voice search canceled");
					getView().findViewById(R.id.lb_search_bar_speech_orb).requestFocus();
				}
			} else
				setSearchQuery(data, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(LocaleManager.getString("Location Search") + ": " + LocaleManager.getString("Enter at least 3 characters"));

		serverUrl = getActivity().getIntent().getStringExtra("extraLocationServerUrl");
		// The server URL extra is required; language may be absent and is passed on as it is.
		if (serverUrl == null) throw new RuntimeException("myServerUrl is null");
		language = getActivity().getIntent().getStringExtra("extraLanguage");

		leanbackAdapter = new ArrayObjectAdapter(new LocationSearchPresenter());
		// This fragment is its own result provider, so the base reads rows from getSearchAdapter.
		setSearchResultProvider(this);
		setOnItemViewClickedListener(new ResultClickListener());

		if (DEBUG) Log.d("SearchFragment", "User is initiating a search. Do we have RECORD_AUDIO permission? "
				+ hasPermission(Manifest.permission.RECORD_AUDIO));

		if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
			// Without RECORD_AUDIO, speech input is delegated to the system recognizer activity
			if (DEBUG) Log.d("SearchFragment", "Does not have RECORD_AUDIO, using SpeechRecognitionCallback");
			setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
				@Override
				public void recognizeSpeech() {
					try {
						startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
					} catch (ActivityNotFoundException e) {
						Log.e("SearchFragment", "Cannot find activity for speech recognizer", e);
					}
				}
			});
		} else {
			if (DEBUG) Log.d("SearchFragment", "We DO have RECORD_AUDIO");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cleared before super.onCreateView runs; the text editor then gets focus explicitly.
		autoStartRecognition = false;

		View view = super.onCreateView(inflater, container, savedInstanceState);
		View editText = view.findViewById(R.id.lb_search_bar).findViewById(R.id.lb_search_text_editor);
		editText.requestFocus();

		return view;
	}

	@Override
	public void onPause() {
		handler.removeCallbacksAndMessages(null);
		if (locationLoader != null) {
			locationLoader.cancel();
		}
		super.onPause();
	}

	@Override
	public ObjectAdapter getSearchAdapter() {
		return leanbackAdapter;
	}

	private final class ResultClickListener implements OnItemViewClickedListener {

		@Override
		public void onItemClicked(Presenter.ViewHolder p, Object i, RowPresenter.ViewHolder r, Row o) {
			onResultClicked(p, i, r, o);
		}

		public void onResultClicked(Presenter.ViewHolder p, Object i, RowPresenter.ViewHolder r, Row o) {

			// Every row built here carries a SearchResultItem, so the cast holds for items from
			// this adapter.
			SearchResultItem item = (SearchResultItem)i;

			if (DeviceUtils.equalsNullSafe(item.kind, "error")) {
				// Error rows call the listener saved by loadListener and then clear the rows.
				loadStatus.onChange(true, true);
				leanbackAdapter.clear();
				return;
			}

			if (DeviceUtils.equalsNullSafe(item.kind, "info")) {
				// Info rows such as Loading or "Nothing was found" do nothing when clicked.
				return;
			}

			JSONObject jo = null;
			try {
				jo = new JSONObject(item.data);
			}
			catch (JSONException e) {
				// A parse failure is only recorded; jo then stays null and is still passed to the
				// field reads below.
				Logger.recordException(e);
			}

			String locationId = GeoIdUtils.normalizeId(JsonFieldReader.getStringField(jo, "geoname_id"));
			String locationName = JsonFieldReader.getStringField(jo, "name");

			startLocationInfoLoad(locationId, locationName);
		}
	}

	/**
	 * Leanback header item carrying the row's kind, its display title and, for results, the raw
	 * JSON.
	 */
	private static class SearchResultItem extends HeaderItem {
		public String data;
		public String title;
		public String kind;

		public SearchResultItem(String kind, String title, String data) {
			super(title);
			this.title = title;
			this.kind = kind;
			this.data = data;

		}

		@Override
		public String toString() {
			return title;
		}


	}

}
