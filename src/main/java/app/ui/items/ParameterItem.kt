package app.ui.items

/**
 * The state of a button or a row as a view model hands it to its screen: shown or not, its id,
 * its text and whether it takes taps.
 */
open class ParameterItem @JvmOverloads constructor(
    @JvmField var visible: Boolean,
    @JvmField var id: Int = 0,
    @JvmField var text: String? = null,
    @JvmField var enabled: Boolean = true
) {
    constructor(visible: Boolean, text: String?) : this(visible, 0, text)

    constructor(visible: Boolean, text: String?, enabled: Boolean) : this(visible, 0, text, enabled)

    /** Whether the row's switch or check mark is on. */
    @JvmField
    var isChecked: Boolean = false

    /** The row's text, under the name the settings screens give it. */
    var title: String?
        get() = text
        set(value) {
            text = value
        }
}
