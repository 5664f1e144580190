package app.actions;

import app.res.DrawableIds;

import pelbevik.IconResources;

import yo.lib.mp.model.mp.R;

/**
 * Maps system action id to its icon.
 */
public abstract class ActionIconMapper {

	/**
	 * Provides id of the icon suitable to represent system action with given id
	 * @param actionId system action id
	 */
	public static final int getActionIcon(int actionId) {
		return resolveActionIcon(actionId);
	}

	/**
	 * Provides id of the icon suitable to represent system action with given id
	 */
	private static final int resolveActionIcon(int actionId) {
		switch (actionId) {
			case 1:
				return DrawableIds.refreshIcon;
			case 2:
				return IconResources.editIcon;
			case 65536:
				return DrawableIds.infoIcon;
			case 256:
				return DrawableIds.deleteIcon;
			case 268435456:
				return DrawableIds.restoreIcon;
			case 16:
				return R.drawable.ic_share_grey600_24dp;
			case 1048576:
				return DrawableIds.sortIcon;
			case 4096:
				return IconResources.tagsIcon;
			case 16777216:
				return DrawableIds.licenseInfoIcon;
		}
		// Ids outside the list, including combined flags, throw IllegalArgumentException rather
		// than falling back to a default icon.
		throw new IllegalArgumentException("Unknown action id");
	}
}
