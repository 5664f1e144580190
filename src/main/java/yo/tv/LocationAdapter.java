/*
 * Backs the navigation location list. It holds a mutable list of LocationItem entries, inflates
 * one row per item, and shows each item's name with a home icon that is visible only when the item
 * is marked selected. Row clicks and focus changes go to the owning NavigationFragment. That
 * fragment also calls the insert, move and remove methods, which change the list in place and tell
 * the RecyclerView exactly which positions changed. An item's name comes from its display name if
 * one is set, and otherwise from the location cache. Ids that begin with "#" count as special and
 * are never looked up in the cache.
 */
package yo.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.location2.LocationCache;
import app.location2.LocationInfo;

import app.device.info.DeviceUtils;

import java.util.List;

import yo.app.R;

/**
 * Adapts a list of LocationItems for the navigation location list.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

	/**
	 * Raw list held by reference and handed out by getItems, so edits made by the fragment through
	 * that reference are the adapter's data; every element is cast to LocationItem on access.
	 */
	private List items;
	private final NavigationFragment fragment;
	private View.OnFocusChangeListener originalFocusListener;
	/**
	 * One listener instance is attached to every inflated row; it informs the fragment first and
	 * then forwards to the listener recorded from the last inflated view.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			fragment.onItemFocusChange(v, hasFocus);
			if (originalFocusListener != null) originalFocusListener.onFocusChange(v, hasFocus);
		}
	};

	public LocationAdapter (NavigationFragment fragment, List items) {
		this.fragment = fragment;
		this.items = items;
	}

	private void onItemClicked(LocationItem location, View view) {
		fragment.onItemClick(location);
	}

	@Override
	public int getItemCount () {
		return items.size();
	}

	public void insertItem (LocationItem item, int index) {
		items.add(index, item);
		notifyItemInserted(index);
	}

	/**
	 * Linear scan with null-safe equality, so a null id matches an item whose locationId is null;
	 * returns the first matching index or -1.
	 */
	public int indexOfLocation (String locationId) {
		for (int i = 0, n = items.size(); i<n; i++) {
			if (DeviceUtils.equalsNullSafe(((LocationItem) items.get(i)).locationId, locationId)) {
				return i;
			}
		}
		return -1;
	}

	public LocationItem getItem (int i) {
		return (LocationItem) items.get(i);
	}

	public List getItems () {
		return items;
	}

	/**
	 * The item is removed before it is reinserted, so newPosition indexes the shortened list; e.g.
	 * moving 1 to 3 in [A,B,C,D] gives [A,C,D] and then [A,C,D,B].
	 */
	public void moveItem (int oldPosition, int newPosition) {
		if (newPosition==oldPosition) return;
		LocationItem item = (LocationItem) items.get(oldPosition);
		items.remove(oldPosition);
		items.add(newPosition, item);
		notifyItemMoved(oldPosition, newPosition);
	}

	@Override
	public void onBindViewHolder (LocationViewHolder holder, int position) {
		bindItem(holder, position);
	}

	public void bindItem (LocationViewHolder holder, int position) {
		final LocationItem item = (LocationItem) items.get(position);
		holder.homeIcon.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
		holder.label.setText(item.toString());
		final LocationAdapter adapter = this;
		// The listener captures this item, so it is reattached on every bind to follow whatever
		// item a recycled row now shows.
		holder.itemView.setOnClickListener((View view) -> adapter.onItemClicked(item, view));
	}

	@Override
	public LocationViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_location_item, parent, false);

		// Notify the fragment first, then pass focus changes on to the view's existing listener
		originalFocusListener = view.getOnFocusChangeListener();
		view.setOnFocusChangeListener(focusChangeListener);

		return new LocationViewHolder(view);
	}

	public void removeItem (int position) {
		items.remove(position);
		notifyItemRemoved(position);
	}

	/**
	 * Provide a reference to the views for each data item.
	 */
	public class LocationViewHolder extends RecyclerView.ViewHolder {

		public final ImageView homeIcon;
		public TextView label;

		public LocationViewHolder (View view) {
			super(view);
			homeIcon = (ImageView) view.findViewById(R.id.location_home_icon);
			label = (TextView) view.findViewById(R.id.location_label);
		}
	}

	public static class LocationItem {

		public String locationId;
		public boolean selected;
		public String displayName;

		public LocationItem (String locationId) {
			this.locationId = locationId;
		}

		/**
		 * Special ids have no cache entry, so null is returned instead of a cache lookup.
		 */
		public LocationInfo getInfo () {
			if (isSpecial()) {
				return null;
			}
			return LocationCache.get(this.locationId);
		}

		/**
		 * A non-null displayName overrides the cached name; without one, the item's cache entry
		 * supplies the name.
		 */
		public String getName () {
			if (this.displayName != null) {
				return this.displayName;
			}
			return getInfo().getName();
		}

		/**
		 * True only when '#' is the first character; an empty id gives -1 and is not special.
		 */
		public boolean isSpecial () {
			return locationId.indexOf("#")==0;
		}

		public String toString () {
			return getName();
		}
	}


}
