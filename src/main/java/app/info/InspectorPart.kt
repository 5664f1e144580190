package app.info

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class InspectorPart() {
    protected lateinit var inspector: ClassicInspector
    private var attached_ = false

    /**
     * Creates the view, adds it to [parent] and fills in the values.
     */
    fun attach(inspector: ClassicInspector, parent: DisplayObjectContainer) {
        // Set before createView, because subclasses read the inspector's font styles while
        // building their views.
        this.inspector = inspector
        attached_ = true
        createView()
        parent.addChild(getView())
        updateValues()
    }

    /**
     * Removes the view from its parent.
     */
    fun detach() {
        // onDetach runs first, while the part still reports attached and its view is still in its
        // parent.
        onDetach()
        attached_ = false
        val view = getView()
        view.requireParent().removeChild(view)
    }

    fun isAttached(): Boolean {
        return attached_
    }

    abstract fun createView()

    abstract fun getView(): DisplayObject

    abstract fun onDetach()

    /**
     * Fills the view with the current values, also called in [ClassicInspector.updateModel].
     */
    abstract fun updateValues()

    /**
     * Called from [ClassicInspector.onContentChanged].
     */
    open fun onStyleChanged() {
    }
}
