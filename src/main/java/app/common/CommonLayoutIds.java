package app.common;

import yo.app.R;

/**
 * Layouts shared by list screens.
 */
public abstract class CommonLayoutIds {
   /** A two-line row: title over subtitle. */
   public static int listItem = R.layout.location_list_item;
}
