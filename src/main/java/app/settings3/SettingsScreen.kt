/*
 * Base class for settings screens: it keeps the list of top-level nodes and forwards changes from
 * any of them to onChange. One shared NodeChangeListener is subscribed in addNode and unsubscribed
 * in clear. Subclasses implement buildItems, calling clear first. They can then look nodes up by
 * id, refresh them all with release, and rely on onDispose to tear everything down.
 */
package app.settings3

import rs.core.event.ObjectEventListener
import rs.lib.mp.ui.UiController
import yo.lib.mp.model.YoModel
import yo.ui.settings.core.DisplayContainer
import yo.ui.settings.core.SettingsGroup

abstract class SettingsScreen : UiController() {
    /**
     * Set by the caller that wants node changes; onDispose resets it to null. Its JVM setter is
     * named apart from AppSettings.setOnChange, a separate callback.
     */
    @set:JvmName("setOnNodeChange")
    var onChange: (() -> Unit)? = null

    val nodes: MutableList<DisplayContainer> = ArrayList()

    private val nodeListener = NodeChangeListener()

    fun addNode(node: DisplayContainer) {
        nodes.add(node)
        node.getChangeEvent().addListenerNow(nodeListener)
    }

    fun saveOptions() {
        YoModel.options.save()
    }

    /**
     * Disposes the groups, detaches the shared listener and empties the list, so a rebuild does
     * not stack duplicate nodes or listeners.
     */
    fun clear() {
        for (item in nodes) {
            if (item is SettingsGroup) {
                item.dispose()
            }
            item.getChangeEvent().unsubscribe(nodeListener)
        }
        nodes.clear()
    }

    private inner class NodeChangeListener : ObjectEventListener<Any> {
        override fun onEvent(value: Any) {
            onNodeChanged(value as DisplayContainer)
        }

        private fun onNodeChanged(value: DisplayContainer) {
            onChange?.invoke()
        }
    }

    fun requireNode(id: String): DisplayContainer {
        // Throws IllegalStateException when neither a top-level node nor a direct child of a group
        // has the id.
        return checkNotNull(findNode(id))
    }

    // Children of a group are searched before the group itself
    fun findNode(id: String): DisplayContainer? {
        for (node in nodes) {
            if (node is SettingsGroup) {
                // The search goes only one level deep; items nested inside a child are not
                // reached.
                for (subNude in node.getItems()) {
                    if (subNude.getId() == id) return subNude
                }
            }
            if (node.getId() == id) return node
        }
        return null
    }

    fun release() {
        for (node in nodes) {
            if (node is SettingsGroup) {
                node.update()
                for (subNode in node.getItems()) {
                    subNode.update()
                }
            } else {
                node.update()
            }
        }
    }

    override fun onDispose() {
        clear()
        onChange = null
    }

    abstract val title: String?

    abstract fun buildItems()

    companion object
}
