package yo.ui.settings.core

import rs.core.event.FunctionSignal

/**
 * A node of a settings screen: its id, title and summary, whether it shows, is enabled and draws
 * its divider. The change event fires with the node whenever one of these or its value changes.
 */
open class DisplayContainer(id: String, val title: String?) {
    @get:JvmName("id")
    val id: String = id

    private val changeEvent = FunctionSignal()

    private var summaryText: String? = null

    val summary: String?
        get() = summaryText

    private var visible = true
    private var enabled = true
    private var dividerVisible = true

    fun getId(): String = id

    fun getChangeEvent(): FunctionSignal = changeEvent

    fun setSummary(value: String?) {
        if (summaryText == value) return
        summaryText = value
        fireChange()
    }

    fun isVisible(): Boolean = visible

    fun setVisible(value: Boolean) {
        if (visible == value) return
        visible = value
        fireChange()
    }

    fun enabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        fireChange()
    }

    fun isDividerVisible(): Boolean = dividerVisible

    fun setDividerVisible(value: Boolean) {
        if (dividerVisible == value) return
        dividerVisible = value
        fireChange()
    }

    fun update() {
        doUpdate()
    }

    protected open fun doUpdate() {
    }

    protected fun fireChange() {
        changeEvent.emit(this)
    }
}
