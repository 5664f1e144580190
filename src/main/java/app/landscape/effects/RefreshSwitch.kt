/*
 * A themed round control that centers an icon on a background circle. Both shapes take their color
 * and alpha from the stage's ui manager, and they are recolored whenever that theme emits a change
 * while the control is on stage.
 */
package app.landscape.effects

import app.button.RsControl
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.TextureDisplayObject

class RefreshSwitch : RsControl() {
    private val refreshListener: ObjectEventListener<Any?> =
        ObjectEventListener<Any?> { applyColors() }

    /**
     * Both must be assigned before doInit runs, since it reads their sizes.
     */
    lateinit var circle: TextureDisplayObject
    lateinit var icon: TextureDisplayObject
    private var typeName = "RefreshSwitch"

    private fun applyColors() {
        val theme = requireStage().uiManager
        circle.setColor(theme.getIntProperty("backgroundColor"))
        circle.setAlpha(theme.getFloatProperty("backgroundAlpha"))
        icon.setColor(theme.getIntProperty("color"))
        icon.setAlpha(theme.getFloatProperty("alpha"))
    }


    /**
     * The pivot at the circle's center makes rotation spin the control in place. For example, a
     * 40×40 circle and a 24×24 icon put the icon at (8, 8).
     */
    override fun doInit() {
        circle.mode = 2
        addChild(circle)
        setSize(circle.getWidth(), circle.getHeight())
        pivotX = circle.getWidth() / 2
        pivotY = circle.getHeight() / 2
        icon.mode = 2
        addChild(icon)
        icon.x = circle.getWidth() / 2 - icon.getWidth() / 2
        icon.y = circle.getHeight() / 2 - icon.getHeight() / 2
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val theme = requireStage().uiManager
       theme.changeEvent.addListenerNow(refreshListener)
        // Colors are applied right away on staging, not only on the next theme change.
        applyColors()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val theme = requireStage().uiManager
        theme.changeEvent.unsubscribe(refreshListener)
    }

    override fun getStyleName(): String {
       return typeName
    }



    companion object {}
}
