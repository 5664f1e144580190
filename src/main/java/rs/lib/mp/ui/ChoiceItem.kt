package rs.lib.mp.ui

/**
 * Selectable item with an id, a title and an optional subtitle.
 */
class ChoiceItem(/**
 * Item id.
 */
 val id: String, /**
 * Item title.
 */
 val title: String, /**
 * Item subtitle.
 */
 public var subtitle: CharSequence? = null) {

    /**
     * Selected flag.
     */
    var isSelected = false
}
