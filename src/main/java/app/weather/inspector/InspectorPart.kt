package app.weather.inspector

import app.analytics.Logger
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class InspectorPart {

    protected lateinit var inspector: WeatherInspector
    private var attached = false

    fun attach(inspector: WeatherInspector, parent: DisplayObjectContainer) {
        // attached is set before prepare and update, so isAttached is already true while they run.
        attached = true
        this.inspector = inspector
        prepare()
        update()
        // The view is added only after update, so it is first shown with current data.
        parent.addChild(getView())
    }

    fun detach() {
        release()
        detachView()
    }

    private fun detachView() {
        // This guard makes detach safe to call twice. Note that release still runs each time.
        if (!attached) return

        attached = false
        val view: DisplayObject = getView()
        val parent = view.parent
        // A view with no parent is reported instead of failing, and attached stays false either
        // way.
        if (parent != null) {
            parent.removeChild(view)
        } else {
            Logger.setProperty("this", "" + this)
            val exc = NullPointerException("parent is null")
            Logger.reportError(exc)
        }
    }

    abstract fun prepare()
    abstract fun getView(): DisplayObject
    abstract fun release()
    abstract fun update()
    open fun applyColors() {}
    fun isAttached(): Boolean {
        return attached
    }
}
