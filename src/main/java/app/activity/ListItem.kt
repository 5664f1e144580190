/*
 * Mutable list-row model with public fields; the init block copies id, type, title and subtitle,
 * and the three-argument constructor passes type 0.
 */
package app.activity

class ListItem(id: String, type: Int, title: String?, subtitle: String?) {
    @JvmField
    var itemId: String

    @JvmField
    var type: Int
    @JvmField
    var title: String?

    @JvmField
    var selected: Boolean = false

    @JvmField
    var summary: String? = null

    @JvmField
    var subtitle: String?

    @JvmField
    var hint: String? = null

    /** The label before translation, kept beside the localized title. */
    var untranslatedLabel: String? = null

    var createdTime: Long = -1

    var updatedTime: Long = -1

    @JvmField
    var enabled: Boolean = false

    var tag: String? = null

    /**
     * Read-only view of itemId that follows later changes to it.
     */
    val id: String
        get() = itemId

    constructor(id: String, title: String?, subtitle: String?) : this(id, 0, title, subtitle)

    init {
        itemId = id
        this.type = type
        this.title = title
        this.subtitle = subtitle
    }

    override fun toString(): String {
        return "item id=" + itemId
    }

    companion object {
        /**
         * Built with an empty id, no title and subtitle "separator", then type is set to 1.
         */
        fun createSeparator(): ListItem {
            val item = ListItem("", null, "separator")
            item.type = 1
            return item
        }
    }
}
