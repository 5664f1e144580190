/*
 * Marker type that joins java.util.List with ListExtras and adds no members.
 */
package app.collections;

import java.util.List;

import app.base.ListExtras;

public interface ExtendedList extends List, ListExtras {
}
