/*
 * Drives the TV navigation panel, which holds a vertical list of locations, search and settings
 * orbs, and a floating edit menu placed beside the focused row. The list is built from the
 * location manager's fixed home id and recents. Each user edit (add, move, delete) is written back
 * through saveLocationsToManager, which sets writingToLocationManager so that change events raised
 * during its own write do not rebuild the list. Row focus changes go through setFocusedView and
 * updateMenuVisibility, which keep focusedView and selectedPosition current and slide, show or
 * fade out the menu. activate has to run before the list is used, because refreshAdapter, called
 * from there, creates the adapter that addLocation, commitSelection and the menu buttons rely on.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.host.Host;

import app.location2.GeoIdUtils;
import app.location2.LocationCache;
import app.location2.LocationInfo;
import yo.core.location.LocationManager;

import app.analytics.Logger;

import debug.DebugFlags;
import platform.ExecutionMode;

import app.device.info.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rs.core.MpLoggerKt;
import rs.core.event.DeltaEvent;
import rs.core.event.ObjectEventListener;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.tv.LocationAdapter.LocationItem;
import yo.tv.LocationAdapter.LocationViewHolder;

public class NavigationFragment extends Fragment {
	/**
	 * Every location manager change rebuilds the list, except changes raised while this fragment
	 * is writing its own edits.
	 */
	private ObjectEventListener locationChangeListener = new ObjectEventListener() {
		public void onLocationManagerChange(DeltaEvent event) {
			MpLoggerKt.p("NavigationFragment.onLocationManagerChange(), isWritingToLocationManager=" + writingToLocationManager);
			if (!writingToLocationManager) {
				refreshAdapter();
			}
		}

		@Override
		public void onEvent(Object obj) {
			onLocationManagerChange((DeltaEvent) obj);
		}
	};
	private boolean active;
	private boolean childrenVisible;
	private NavigationContentLayout contentLayout;
	private View.OnClickListener deleteClickListener = view -> onDeleteClick(view);
	/**
	 * Row that currently holds focus in the list, or null when focus sits on an orb; the edit menu
	 * is placed relative to it.
	 */
	private View focusedView;
	// Moving focus up (33) out of the location list goes to the search orb
	private NavigationContentLayout.OnFocusSearchListener focusSearchListener = new NavigationContentLayout.OnFocusSearchListener() {
		@Override
		public View onFocusSearch(View view, int direction) {
			if (view.getParent() != NavigationFragment.this.locationList || direction != 33) {
				return null;
			}
			return NavigationFragment.this.searchOrb;
		}
	};
	/**
	 * Moves the focused row down by one, shifting selectedPosition with it, and saves the new
	 * order; the last row cannot move further down.
	 */
	private View.OnClickListener moveDownListener = new View.OnClickListener() {
		@Override
		public void onClick(View view2) {
			LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
			int targetPosition = locationList.getChildAdapterPosition(focusedView);
			if (targetPosition == adapter.getItemCount() - 1) {
				return;
			}
			int newPosition = targetPosition + 1;
			// Buttons are set for the row's new index before the move; e.g. going from 2 to 3 in a
			// four-row list hides move-down, since 3 is the last index.
			updateMenuButtons(newPosition);
			selectedPosition = selectedPosition + 1;
			adapter.moveItem(targetPosition, newPosition);
			// Once the row becomes last, focus is requested on it again.
			if (newPosition == adapter.getItemCount() - 1) {
				focusedView.requestFocus();
			}
			saveLocationsToManager();
		}
	};
	/**
	 * Moves the focused row up by one and saves the new order; the first row cannot move further
	 * up.
	 */
	private View.OnClickListener moveUpListener = new View.OnClickListener() {
		@Override
		public void onClick(View view2) {
			LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
			int targetPosition = locationList.getChildAdapterPosition(focusedView);
			if (targetPosition == 0) {
				return;
			}
			int newPosition = targetPosition - 1;
			selectedPosition = selectedPosition - 1;
			adapter.moveItem(targetPosition, newPosition);
			// Reaching index 0 makes this item the home location, so the following save stores its
			// id as the fixed home; focus is then requested on the row again.
			if (newPosition == 0) {
				LocationItem item = adapter.getItem(newPosition);
				updateSelection(item.locationId);
				focusedView.requestFocus();
			}
			// Buttons are updated after the move, so at index 0 move-up, move-down and delete are
			// hidden.
			updateMenuButtons(newPosition);
			saveLocationsToManager();
		}
	};
	private VerticalGridView locationList;
	private LocationMenuView menuView;
	/**
	 * True while the menu's fade-out runs; updateMenuVisibility uses it to avoid starting a second
	 * fade and to cancel the hide when the menu is needed again.
	 */
	private boolean menuHiding;
	private View.OnClickListener noOpClickListener = view -> onNoOpClick(view);
	private LocationAdapter adapter;
	/**
	 * Normalized id that was selected when interaction was enabled; applyPendingLocation selects
	 * it again on close or cancel if the manager's selection has changed since.
	 */
	private String pendingLocation;
	private SearchOrbView searchOrb;
	private View.OnFocusChangeListener searchFocusListener = (view, hasFocus) -> onSearchFocusChange(view, hasFocus);
	private RecyclerView.OnScrollListener scrollListener;
	private SearchOrbView settingsOrb;
	private View.OnFocusChangeListener settingsFocusListener = (view, hasFocus) -> onSettingsFocusChange(view, hasFocus);
	private boolean writingToLocationManager;
	/**
	 * Fixed home id; null means no home, and saveLocationsToManager then writes nothing.
	 */
	private String currentLocation;
	/**
	 * Adapter index of the focused row, or -1 when there is none; saveLocationsToManager selects
	 * the item at this index.
	 */
	private int selectedPosition;
	/**
	 * Number of menu slides started by animateMove that have not yet ended; while it is above
	 * zero, scroll callbacks leave the menu where it is.
	 */
	private int pendingScrollCount;
	private Handler handler;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Wires the orbs, the focus-search hook, the list and the edit menu; the adapter is
		// attached later, by activate.
		NavigationView view = (NavigationView) inflater.inflate(R.layout.navigation_fragment, parent, false);
		view.fragment = this;
		SearchOrbView button = (SearchOrbView) view.findViewById(R.id.search_orb_view);
		this.searchOrb = button;
		button.setOrbColors(new SearchOrbView.Colors(-13932652));
		this.searchOrb.setOnFocusChangeListener(this.searchFocusListener);
		this.searchOrb.setOnOrbClickedListener(v -> onSearchOrbClick(v));
		SearchOrbView settingsButton = (SearchOrbView) view.findViewById(R.id.settings_button);
		this.settingsOrb = settingsButton;
		settingsButton.setOrbIcon(view.getResources().getDrawable(R.drawable.ic_settings_white_24dp));
		this.settingsOrb.setOrbColors(new SearchOrbView.Colors(-13932652));
		this.settingsOrb.setOnFocusChangeListener(this.settingsFocusListener);
		this.settingsOrb.setOnOrbClickedListener(v -> onSettingsOrbClick(v));
		this.contentLayout = (NavigationContentLayout) view.findViewById(R.id.navigation_frame_layout);
		this.contentLayout.setOnFocusSearchListener(this.focusSearchListener);
		this.locationList = (VerticalGridView) view.findViewById(R.id.location_list);
		this.scrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView view, int newState) {
				super.onScrollStateChanged(view, newState);
			}

			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				super.onScrolled(view, dx, dy);
				// Ignores scrolls caused by a row move, so the menu keeps following the moving
				// row.
				if (pendingScrollCount == 0) {
					updateMenuVisibility();
				}
			}
		};
		this.locationList.addOnScrollListener(this.scrollListener);
		this.locationList.setItemAnimator(new DefaultItemAnimator() {
			// Keeps the menu next to the focused item while it moves
			@Override
			public boolean animateMove(RecyclerView.ViewHolder viewHolder, int left, int top, int right, int bottom) {
				LocationViewHolder itemViewHolder = (LocationViewHolder) viewHolder;
				if (itemViewHolder.itemView == focusedView) {
					// The fifth argument of animateMove is the row's target y, so the menu's
					// centre lines up with the row's centre at its destination; e.g. parent y 100,
					// list y 50, target 200, row height 80, menu height 120 gives 100+50+200+40-60
					// = 330.
					int menuY = (int) (((View) locationList.getParent()).getY() + locationList.getY() + ((float) bottom) + ((float) (itemViewHolder.itemView.getHeight() / 2)) - ((float) (menuView.getHeight() / 2)));
					pendingScrollCount = pendingScrollCount + 1;
					final ViewPropertyAnimator animator = menuView.animate();
					animator.translationY((float) menuY);
					animator.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// The listener is cleared at the end so this one-shot decrement does
							// not fire again on later animations of the same animator.
							animator.setListener(null);
							pendingScrollCount = pendingScrollCount - 1;
						}
					});
				}
				// The row's own move animation still runs through the default animator.
				return super.animateMove(viewHolder, left, top, right, bottom);
			}

			@Override
			public void onMoveFinished(RecyclerView.ViewHolder viewHolder) {
			}
		});
		this.menuView = (LocationMenuView) view.findViewById(R.id.navigation_location_menu);
		this.menuView.deleteButton.setOnClickListener(this.deleteClickListener);
		this.menuView.moveUpButton.setOnClickListener(this.moveUpListener);
		this.menuView.moveDownButton.setOnClickListener(this.moveDownListener);
		this.menuView.extraButton.setOnClickListener(this.noOpClickListener);
		setListBackground(view, -15247733);
		return view;
	}

	@Override
	public void onDestroy() {
		// The list is null when onDestroy runs without onCreateView having run.
		if (this.locationList != null) {
			this.locationList.removeOnScrollListener(this.scrollListener);
		}
		YoModel.INSTANCE.getLocationManager().geoEvent.removeListener(this.locationChangeListener);
		super.onDestroy();
	}

	public NavigationFragment () {
		this.writingToLocationManager = false;
		this.currentLocation = null;
		this.selectedPosition = -1;
		this.menuHiding = false;
		this.pendingScrollCount = 0;
		this.handler = new Handler();
	}

	/**
	 * Selects the id only when it differs from the manager's resolved selection, which avoids a
	 * redundant worker pulse; the screen is unpaused either way.
	 */
	private void saveLocation (String locationId) {
		LocationManager locationManager = Host.shared.getModel().getLocationManager();
		if (!DeviceUtils.equalsNullSafe(locationId, locationManager.resolveId(locationManager.getSelectedLocationId()))) {
			locationManager.selectLocation(locationId);
			locationManager.pulseWorker();
		}
		getTvFragment().getController().getScreen().setPaused(false);
	}

	/**
	 * Clears row focus first, then restores pendingLocation as the selection if another location
	 * is selected now; the screen is unpaused only when that selection happens.
	 */
	private void applyPendingLocation() {
		setFocusedView(null);
		if (this.pendingLocation == null) {
			return;
		}
		LocationManager locationManager = Host.shared.getModel().getLocationManager();
		if (DeviceUtils.equalsNullSafe(locationManager.resolveId(locationManager.getSelectedLocationId()), this.pendingLocation)) {
			return;
		}
		locationManager.selectLocation(this.pendingLocation);
		locationManager.pulseWorker();
		getTvFragment().getController().getScreen().setPaused(false);
	}

	/**
	 * Gives the screen y that vertically centres the menu on view, using the top of its global
	 * visible rect; e.g. top 300, row height 80, menu height 120 gives 300+40-60 = 280.
	 */
	private int computeMenuY (View view) {
		Rect bounds = new Rect();
		bounds.left = 0;
		bounds.top = 0;
		bounds.right = view.getWidth();
		bounds.bottom = view.getHeight();
		view.getGlobalVisibleRect(bounds);
		return bounds.top + (view.getHeight() / 2) - (this.menuView.getHeight() / 2);
	}

	/**
	 * Focus on an orb clears the row focus, which makes updateMenuVisibility hide the menu.
	 */
	private void onSearchFocusChange (View v, boolean hasFocus) {
		if (hasFocus) {
			setFocusedView(null);
			updateMenuVisibility();
		}
	}

	private void onSettingsFocusChange (View v, boolean hasFocus) {
		if (hasFocus) {
			setFocusedView(null);
			updateMenuVisibility();
		}
	}

	private void onDeleteClick (View view) {
		deleteSelectedLocation();
	}

	private static void onNoOpClick (View view) {
	}

	private void onSearchOrbClick (View view) {
		getTvFragment().openSearch();
	}

	private void onSettingsOrbClick (View view) {
		getTvFragment().openSettings();
	}

	/**
	 * Switches the highlighted row. It unselects the old label, stores the new view and its
	 * adapter position, updates the menu buttons and selects the new label. Passing the view that
	 * is already focused changes nothing.
	 */
	private void setFocusedView (View focusedView) {
		int selectedPosition = this.locationList.getChildAdapterPosition(focusedView);
		LocationAdapter.LocationItem item = null;
		if (selectedPosition != -1) {
			item = this.adapter.getItem(selectedPosition);
		}
		View view = this.focusedView;
		if (view != focusedView) {
			if (view != null) {
				((LocationNavigationTextView) view.findViewById(R.id.location_label)).setSelected(false);
			}
			this.focusedView = focusedView;
			this.selectedPosition = selectedPosition;
			updateMenuButtons(selectedPosition);
			if (focusedView != null) {
				((LocationNavigationTextView) focusedView.findViewById(R.id.location_label)).setSelected(true);
				if (item != null) {
					item.isSpecial();
				}
			}
		}
	}

	/**
	 * The only remaining row is never deleted. Focus moves to a neighbour before removal: the
	 * previous row when the last row is deleted, with the menu sliding to it, and otherwise the
	 * next row.
	 */
	private void deleteSelectedLocation() {
		LocationAdapter adapter = (LocationAdapter) this.locationList.getAdapter();
		if (adapter.getItemCount() == 1) {
			return;
		}
		int position = this.locationList.getChildAdapterPosition(this.focusedView);
		if (position == adapter.getItemCount() - 1) {
			View view = this.locationList.getLayoutManager().findViewByPosition(position - 1);
			int y = computeMenuY(view);
			this.menuView.animate().translationY(y);
			setFocusedView(view);
		} else {
			setFocusedView(this.locationList.getLayoutManager().findViewByPosition(position + 1));
		}
		adapter.removeItem(position);
		// Makes up for the removal shifting later rows; e.g. deleting 2 of 5 first focuses row 3,
		// and after the removal that row sits at index 2, so selectedPosition drops from 3 to 2.
		if (this.selectedPosition != 0 && this.selectedPosition > position) {
			this.selectedPosition = this.selectedPosition - 1;
		}
		saveLocationsToManager();
	}

	/**
	 * Index 0 hides move-up, move-down and delete, and the last index also hides move-down; the
	 * extra button is not changed here.
	 */
	private void updateMenuButtons (int selectedPosition) {
		this.menuView.moveUpButton.setHidden(selectedPosition == 0);
		this.menuView.deleteButton.setHidden(selectedPosition == 0);
		this.menuView.moveDownButton.setHidden(selectedPosition == 0 || selectedPosition == this.locationList.getAdapter().getItemCount() - 1);
	}

	/**
	 * The menu shows only for a focused row other than index 0. A menu that is not visible (0 is
	 * VISIBLE) jumps straight to the row's y, while a visible one animates its translation there.
	 */
	private void updateMenuVisibility() {
		final ViewPropertyAnimator animator;
		boolean isMenuVisible = this.focusedView != null;
		if (isMenuVisible && this.locationList.getChildAdapterPosition(this.focusedView) == 0) {
			isMenuVisible = false;
		}
		if (isMenuVisible) {
			int y = computeMenuY(this.focusedView);
			if (this.menuView.getVisibility() != 0) {
				this.menuView.setY((float) y);
			} else {
				this.menuView.animate().translationY((float) y);
			}
		}
		if (!isMenuVisible) {
			// Hiding cancels running menu animations, fades alpha to 0 and sets GONE (8) at the
			// end; menuHiding stops the fade from being started again.
			if (!this.menuHiding) {
				ViewPropertyAnimator animator2 = this.menuView.animate();
				animator2.cancel();
				animator = animator2;
				animator2.alpha(0.0f).setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						animator.setListener(null);
						menuView.setVisibility(8);
						menuHiding = false;
					}
				});
				this.menuHiding = true;
			}
		} else if (this.menuHiding) {
			// Showing again during a fade-out drops the end listener, so the menu is not set to
			// GONE after it reappears.
			this.menuView.animate().setListener(null);
			this.menuHiding = false;
		}
		if (isMenuVisible) {
			this.menuView.setVisibility(0);
			this.menuView.animate().alpha(1.0f);
		}
	}

	/**
	 * Writes the adapter's order back. currentLocation becomes the fixed home with geolocation
	 * off, recents are replaced by every id after the leading special items, and the item at
	 * selectedPosition becomes the selection, or null when it is -1; e.g. [#storeShots, H, A, B]
	 * stores recents [H, A, B].
	 */
	private void saveLocationsToManager() {
		this.writingToLocationManager = true;
		LocationManager locationManager = Host.shared.getModel().getLocationManager();
		// With no home nothing is written, and the flag is reset before the early return, as it is
		// at the normal end.
		if (this.currentLocation == null) {
			this.writingToLocationManager = false;
			return;
		}
		locationManager.setFixedHomeId(this.currentLocation);
		locationManager.setGeoLocationOn(false);
		String selectedLocationId = this.selectedPosition != -1 ? this.adapter.getItem(this.selectedPosition).locationId : null;
		List items = this.adapter.getItems();
		int n = items.size();
		int i = 0;
		// Special items ("#...") lead the list and are not stored as recents
		while (i < n && ((LocationItem) items.get(i)).locationId.indexOf("#") == 0) {
			i++;
		}
		locationManager.clearRecents();
		List list = new ArrayList();
		while (i < n) {
			list.add(((LocationItem) items.get(i)).locationId);
			i++;
		}
		locationManager.addRecents(list, true);
		locationManager.selectLocation(selectedLocationId);
		locationManager.pulseWorker();
		this.writingToLocationManager = false;
	}

	/**
	 * With no home, the id becomes home and is placed at index 0, either inserted or moved there.
	 * Otherwise an id already in the list is selected where it is, and a new one is inserted
	 * before the first item whose cached info is an insertion point, or at the end when there is
	 * none; e.g. infos [home, A, P, B] with P the insertion point puts it at index 2.
	 */
	public void addLocation (String id, String name) {
		int selectedPosition;
		LocationInfo info = LocationCache.get(id);
		LocationAdapter locationAdapter = (LocationAdapter) this.locationList.getAdapter();
		if (this.currentLocation == null) {
			updateSelection(id);
			int existingIndex = locationAdapter.indexOfLocation(id);
			if (existingIndex == -1) {
				// name is applied to the cached info only when the id is new to the list.
				if (name != null) {
					info.setName(name);
				}
				locationAdapter.insertItem(new LocationItem(id), 0);
			} else {
				locationAdapter.moveItem(existingIndex, 0);
			}
			this.selectedPosition = 0;
			saveLocationsToManager();
			this.locationList.scrollToPosition(0);
			return;
		}
		int existingIndex2 = locationAdapter.indexOfLocation(id);
		if (existingIndex2 == -1) {
			int count = locationAdapter.getItemCount();
			int i = 0;
			while (i < count) {
				LocationItem item = locationAdapter.getItem(i);
				LocationInfo info2 = item.getInfo();
				// Special items have no cached info, so they log a warning and the search moves
				// past them.
				if (info2 == null) {
					Logger.warning("info missing for " + item.locationId);
				} else if (info2.isInsertionPoint()) {
					break;
				}
				i++;
			}
			if (name != null) {
				info.setName(name);
			}
			locationAdapter.insertItem(new LocationItem(id), i);
			locationAdapter.notifyDataSetChanged();
			selectedPosition = i;
		} else {
			selectedPosition = existingIndex2;
		}
		this.selectedPosition = selectedPosition;
		saveLocationsToManager();
		this.locationList.scrollToPosition(selectedPosition);
	}

	public void onClose() {
		applyPendingLocation();
	}

	public void onCancel() {
		applyPendingLocation();
	}

	/**
	 * Focus may leave from the settings orb, from the top row while the menu is not visible, or
	 * from any menu button while the menu is visible; && binds tighter than ||.
	 */
	public boolean canExitFocus() {
		return this.settingsOrb.isFocused() || this.menuView.getVisibility() != 0 && this.selectedPosition == 0
				|| this.menuView.getVisibility() == 0 && (this.menuView.moveDownButton.isFocused() || this.menuView.moveUpButton.isFocused()
				|| this.menuView.deleteButton.isFocused() || this.menuView.extraButton.isFocused());
	}

	public VerticalGridView getLocationList() {
		return this.locationList;
	}

	public TvFragment getTvFragment() {
		return (TvFragment) getParentFragment();
	}

	public View getFocusedView() {
		return this.focusedView;
	}

	public void activate() {
		this.active = true;
		refreshAdapter();
		// Any earlier registration is removed first, so calling this twice registers it once.
		YoModel.INSTANCE.getLocationManager().geoEvent.removeListener(this.locationChangeListener);
		YoModel.INSTANCE.getLocationManager().geoEvent.addListener(this.locationChangeListener);
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * Acts only when the home id changes: stores it, marks the item or items with that id as
	 * selected so their home icon shows, and rebinds every row.
	 */
	private void updateSelection (String homeId) {
		if (!DeviceUtils.equalsNullSafe(this.currentLocation, homeId)) {
			this.currentLocation = homeId;
			LocationAdapter adapter2 = (LocationAdapter) this.locationList.getAdapter();
			int n = adapter2.getItemCount();
			for (int i = 0; i < n; i++) {
				LocationItem item = adapter2.getItem(i);
				item.selected = DeviceUtils.equalsNullSafe(item.locationId, homeId);
			}
			this.locationList.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * The first call creates the adapter over a new list. Later calls refill that same list object
	 * in place, because the adapter holds the reference, and then rebind everything.
	 */
	private void refreshAdapter() {
		if (this.adapter == null) {
			List items = new ArrayList();
			fillLocationItems(items);
			this.adapter = new LocationAdapter(this, items);
			this.locationList.setAdapter(this.adapter);
			return;
		}
		fillLocationItems(this.adapter.getItems());
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the list from the manager: the debug store-shots entry first when debug is on, then
	 * the fixed home marked selected, then the recents in order without the home id, and it also
	 * resets currentLocation; e.g. home H and recents [A, H, B] with debug off give [H, A, B].
	 */
	private void fillLocationItems(List<LocationItem> items) {
		LocationManager locationManager = Host.shared.getModel().getLocationManager();
		this.currentLocation = locationManager.getFixedHomeId();
		ArrayList<String> recent_ids = new ArrayList<>(locationManager.getMyRecents());
		items.clear();
		if (DebugFlags.enabled) {
			LocationItem item2 = new LocationItem("#storeShots");
			item2.displayName = "Store shots";
			items.add(item2);
		}
		if (this.currentLocation != null) {
			LocationItem item = new LocationItem(this.currentLocation);
			item.selected = true;
			items.add(item);
		}
		Iterator<String> it = recent_ids.iterator();
		while (it.hasNext()) {
			String id = it.next();
			if (!DeviceUtils.equalsNullSafe(id, this.currentLocation)) {
				items.add(new LocationItem(id));
			}
		}
	}

	public void onItemFocusChange (View view, boolean hasFocus) {
		if (hasFocus) {
			if (this.focusedView != view) {
				setFocusedView(view);
				updateMenuVisibility();
			}
		}
	}

	/**
	 * Special ids start their own actions; any other item is committed as the selection and the
	 * panel closes.
	 */
	public void onItemClick(LocationAdapter.LocationItem item) {
		if (item.locationId.equals("#storeShots")) {
			getTvFragment().getController().getScreen().getStoreShots().start();
		} else if (item.locationId.equals("#debug")) {
			Logger.info("debug");
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
			getActivity().startActivity(intent);
			DeviceUtils.canHandleIntent(getActivity(), intent);
		} else {
			commitSelection();
			getTvFragment().closeNavigation();
		}
	}

	/**
	 * Restores list animation, pruning, focus search and scrolling. With refreshSelection, the
	 * manager's current selection is stored as pendingLocation through Host.shared.loadModelAsync.
	 */
	public void enableInteraction (boolean refreshSelection) {
		this.locationList.setAnimateChildLayout(true);
		this.locationList.setPruneChild(true);
		this.locationList.setFocusSearchDisabled(false);
		this.locationList.setScrollEnabled(true);
		if (refreshSelection) {
			Host.shared.loadModelAsync(new ExecutionMode() {
				@Override
				public void run() {
					LocationManager locationManager = YoModel.INSTANCE.getLocationManager();
					String locationId = locationManager.resolveId(locationManager.getSelectedLocationId());
					pendingLocation = GeoIdUtils.normalizeId(locationId);
				}
			});
		}
	}

	/**
	 * Only animation and scrolling are turned off; pruning and focus search are handled by
	 * disablePruning.
	 */
	public void disableInteraction (boolean refreshSelection) {
		this.locationList.setAnimateChildLayout(false);
		this.locationList.setScrollEnabled(false);
	}

	public void disablePruning () {
		this.locationList.setPruneChild(false);
		this.locationList.setFocusSearchDisabled(true);
	}

	/**
	 * Reports the item at selectedPosition to the location tracker and selects it, skipping
	 * special items; selectedPosition must be a valid index when this runs.
	 */
	public void commitSelection() {
		LocationAdapter adapter2 = (LocationAdapter) this.locationList.getAdapter();
		LocationItem item = adapter2.getItem(this.selectedPosition);
		if (item.isSpecial()) {
			return;
		}
		getTvFragment().getController().getLocationTracker().onLocationSelected(item.locationId, item.selected);
		saveLocation(item.locationId);
	}

	void setListBackground(View view, int color) {
		this.locationList.setBackgroundColor(color);
	}

	/**
	 * Repeated calls with the same value do nothing; visibility 0 is VISIBLE and 4 is INVISIBLE.
	 */
	public void setChildrenVisible(boolean visible) {
		if (this.childrenVisible != visible) {
			this.childrenVisible = visible;
			this.locationList.setChildrenVisibility(visible ? 0 : 4);
		}
	}
}
