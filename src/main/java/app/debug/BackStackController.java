/*
 * Keeps a back stack of selected locations in step with the window: selections are pushed through
 * selectLocation, push or pushSearchResult, and stepping back pops the stack. Each change event
 * from the stack runs popListener, which switches the location manager to the location of the item
 * the event carries, or to rootLocation when that item is null, and then refreshes the landscape.
 * A state change on the host window clears the whole stack. The constructor registers both
 * listeners and release unregisters them and drops the host and stack, so methods that touch the
 * stack must not run after release.
 */
package app.debug;

import app.debug.YoBackStack.BackStackChangeEvent;
import app.debug.YoBackStack.BackStackItem;
import app.debug.YoBackStack.LocationSelectItem;
import app.device.info.DeviceUtils;
import app.host.Host;
import yo.core.location.LocationManager;
import app.analytics.Logger;
import app.thread.ThreadGuard;
import app.window.AppWindow;

import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.core.event.SimpleEventListener;

public class BackStackController {
	private AppWindow host;
	private YoBackStack backStack = new YoBackStack();
	/**
	 * Fallback location used by popListener when a change event carries no item; starts as the
	 * home id.
	 */
	private String rootLocation = "#home";
	
	public BackStackController(AppWindow host) {
		this.host = host;
		this.backStack.changes.add(this.popListener);
		this.host.onStateChange.add(this.stateListener);
	}
	
	/**
	 * Sets the location to switch to when the back stack has no location item.
	 */
	public void changeRootLocation(String locationId) {
        Logger.log("YoBackStackController", "changeRootLocation: " + locationId);
        ThreadGuard.check();
		DeviceUtils.requireNonNull(locationId, "location id can not be null");
		this.rootLocation = locationId;
		// A bottom item that selects the new root is removed, so the stack keeps no entry that
		// duplicates the root fallback.
		if (this.backStack.isEmpty()) return;
		BackStackItem item = this.backStack.peekBottom();
		if (!(item instanceof LocationSelectItem))
			return;
		LocationSelectItem locationSelectItem = (LocationSelectItem)item;
		if (locationId.equals(locationSelectItem.locationId)) {
			this.backStack.removeBottom();
		}
	}
	
	public void release() {
		// The null checks let release run a second time without failing.
		if (this.backStack != null) this.backStack.changes.remove(this.popListener);
		if (this.host != null) this.host.onStateChange.remove(this.stateListener);
		this.host = null;
		this.backStack = null;
	}

    /**
     * Pushes the selected location onto the back stack.
     * @param skipIfEmpty skip if the controller has no items in the stack
     */
	public void selectLocation(String locationId, boolean skipIfEmpty) {
		Logger.log("YoBackStackController", "onLocationSelect: " + locationId);
        ThreadGuard.check();
		DeviceUtils.requireNonNull(locationId, "locationId can't be null");
		// Home is never pushed; it is reached as the root fallback instead.
		DeviceUtils.require(!"#home".equals(locationId), "Home not allowed here");
		BackStackItem top = this.backStack.peek();
		if (skipIfEmpty && top == null) {
			Logger.log("YoBackStackController", "onLocationSelect: skipping");
			return;
		}
		BackStackItem item = new LocationSelectItem(locationId);
		// Selecting the location already on top is ignored, so repeated selections don't stack
		// duplicates; this relies on LocationSelectItem equality.
		if (item.equals(top)) {
			Logger.log("YoBackStackController", "onLocationSelect: skipping");
			return;
		}
		this.backStack.push(item);
	}

    /**
     * Steps back in the back stack.
     */
	public boolean canGoBack() {
        ThreadGuard.check();
		// This pops the stack, so calling it changes state; the result is what YoBackStack.pop
		// returns.
		return this.backStack.pop();
	}
	
	// The names MainFragment calls these by.

	public boolean goBack() {
		return canGoBack();
	}

	public void push(String locationId) {
		selectLocation(locationId, false);
	}

	private final SimpleEventListener stateListener = new SimpleEventListener() {
		
		@Override
		public void onEvent () {
			BackStackController.this.backStack.clear();
		}
	};
  
	private ObjectEventListener popListener = new ObjectEventListener() {
		
		@Override
		public void onEvent(Object e) {
			onBackStackChange((Event)e);
		}
		
		public void onBackStackChange(Event event) {
			BackStackChangeEvent e = (BackStackChangeEvent)event;
			BackStackItem item = e.item;
			// Events carrying some other kind of item are ignored; a null item still proceeds and
			// falls back to rootLocation.
			if (!(item instanceof LocationSelectItem) && item != null) return;
			String locationId = BackStackController.this.rootLocation;
			BackStackItem selectItem = e.item;
			if (selectItem != null) {
				LocationSelectItem locationSelectItem = (LocationSelectItem)selectItem;
				if (locationSelectItem.locationId != null) locationId = locationSelectItem.locationId;
			}
			Logger.log("YoBackStackController", "onBackStackPop: switching location to " + locationId);
			LocationManager lm = Host.shared.getModel().getLocationManager();
			lm.applySelection(locationId, true);
			lm.pulseWorker();
			BackStackController.this.host.updateLandscape(true);
		}
	};

	/**
	 * A location picked in the search (the location manager has selected it): it goes onto the
	 * back stack, home excepted (the root), and the window shows it.
	 */
	public void pushSearchResult(String locationId, boolean isResolved) {
		// Home is filtered here because selectLocation rejects it; the landscape is updated in
		// both cases.
		if (!"#home".equals(locationId)) push(locationId);
		this.host.updateLandscape(true);
	}
}
