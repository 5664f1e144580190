/*
 * During an ItemFinder search, accepts the CategoryViewItem whose category id equals the id held
 * by the given CategoryPosition.
 */
package yo.host.ui.landscape;

import util.ItemFinder;

import app.organizer.CategoryPosition;
import app.organizer.CategoryViewItem;

class LandscapeItemIdMatcher extends ItemFinder.Matcher {

	final CategoryPosition position;

	LandscapeItemIdMatcher(LandscapeOrganizerFragment fragment, CategoryPosition categoryPosition) {
		super();
		position = categoryPosition;
	}

	@Override
	protected boolean matches() {
		// The element is cast without a check, so any other element type throws
		// ClassCastException.
		CategoryViewItem item = (CategoryViewItem)this.element;
		return item.getCategoryId().equals(position.getCategoryId());
	}
}
