/*
 * Binds one named window's night and day display objects to the room's lit state. onEnter looks
 * the window's objects up under "windows_night" and "windows_day", mounts the optional content
 * beside the night back object and subscribes to the room view's change event. Each event reruns
 * visibility, which in turn reapplies colors. Applying colors also turns tap handling on or off
 * according to the house body alpha, and a tap flips the light unless the content consumes it.
 * onExit undoes the mounting, the subscription and the interactivity.
 */
package app.house

import app.time2.NameHashes
import app.track.TapListener
import graphics.math.Vec2
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent

class NightWindow(room: Room, private val name: String) : RoomChild(room) {


    /**
     * While the window is entered, replacing content removes the prior item from the night host;
     * the new item is only added to the display on the next onEnter.
     */
    var content: NightWindowItem? = null
        set(value) {
            val prior: NightWindowItem? = field
            if (prior != null && active) {
                nightHostBackMc.removeChild(prior)
            }
            field = value
        }

    private fun findNamedChild(): DisplayObject? {
        return house.roomsLight?.getChildByName(name)
    }

    /**
     * True from onEnter until onExit; the content setter relies on it to know whether the prior
     * item is on the display.
     */
    private var active = false

    private var interactive = false

    private lateinit var nightHostBackMc: DisplayObjectContainer

    private var frontMc: DisplayObjectContainer? = null
    private lateinit var nightBackMc: DisplayObjectContainer

    private var dayBackMc: DisplayObjectContainer? = null

    private val dayListeners = TapListener()
    private val frontListeners = TapListener()
    private val nightListeners = TapListener()

    /**
     * A tap proposes the opposite of the current lit state; if the content returns true it has
     * handled the change, otherwise a switch sound plays and the room view is forced to the new
     * state.
     */
    private class NightSwitchListener(private val room: Room, private val window: NightWindow) : TapListener.TapHandler() {
        override fun onTap(e: InputEvent) {
            val value = !room.view.lit
            val c = window.content
            if (c != null && c.handleNightChange(value)) {
                return
            }
            window.sendLightSwitch(value)
            room.view.setForced(value)
        }
    }

    private val switchListener = NightSwitchListener(room = room, window = this)

    private fun sendLightSwitch(night: Boolean) {
        val landscapeView = room.house.landscapeView
        val sp = landscapeView.getContext2().getSoundHandle() ?: return
        val p = Vec2(0f, 0f)
        val global = nightBackMc.localToGlobal(p)
        // The pan maps the night back object's landscape x over the view width onto -1..1; for
        // example, x=300 and width=1200 give 0.25*2-1 = -0.5.
        val pan = landscapeView.getDob().globalToLocal(global).values[0]
        val rel = landscapeView.viewWidth
        sp.startSound("core/" + "light_switch", volume = 0.1f, pan = (pan / rel * 2 - 1), loops = 0)
    }

    private fun updateVisibility() {
        val value = room.view.lit
        findNamedChild()?.isVisible = value
        frontMc?.isVisible = value
        nightBackMc.isVisible = value

        content?.isVisible = value

        dayBackMc?.isVisible = !value

        applyColors()
    }

    private val eventListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateVisibility()
        }
    }

    private fun setInteractiveMode(m: Boolean) {
        // The early return prevents listeners from being attached twice or detached when they were
        // never attached.
        if (interactive == m) {
            return
        }
        interactive = m
        frontMc?.isInteractive = m
        nightBackMc.isInteractive = m
        dayBackMc?.isInteractive = m
        if (m) {
            frontMc?.let { frontListeners.attach(it, switchListener) }
            nightListeners.attach(nightBackMc, switchListener)
            dayBackMc?.let { dayListeners.attach(it, switchListener) }
        } else {
            if (frontMc != null) frontListeners.detach()
            nightListeners.detach()
            // The day object may be missing, so the day listener is detached only if it was
            // attached.
            if (dayListeners.isAttached()) dayListeners.detach()
        }
    }

    // Finds the first child whose name hash matches the given name.
    private fun DisplayObjectContainer.findChild(childName: String): DisplayObjectContainer? {
        val hash = NameHashes.of(childName)
        return children.firstOrNull { it.nameHash == hash } as DisplayObjectContainer?
    }

    override fun onEnter() {
        active = true
        val windowsNight = house.container.findChild("windows_night")
            ?: error("windowsNight is null, house=${house.name}, landscape=${room.house.landscape.info?.id}")
        val front = windowsNight.findChild("front")
        if (front != null) {
            frontMc = front.findChild(name)
        }
        // Without a "back" group, the night group itself hosts the back objects and the content.
        nightHostBackMc = windowsNight.findChild("back") ?: windowsNight
        nightBackMc = nightHostBackMc.findChild(name) ?: error("backMc is null, name=$name")
        val windowsDay = house.container.findChild("windows_day")
        if (windowsDay != null) {
            dayBackMc = windowsDay.findChild(name)
        }
        content?.let { c ->
            nightHostBackMc.addChild(c)
            c.x = nightBackMc.x
            c.y = nightBackMc.y
            c.setSize(DisplayUtil.getWidthOf(nightBackMc), DisplayUtil.getHeightOf(nightBackMc))
            // The content starts out matching the lit state, as updateVisibility would set it.
            c.isVisible = room.view.lit
            c.show()
        }
        room.view.changeEvent.addListener(eventListener)
        updateVisibility()
    }

    override fun onExit() {
        room.view.changeEvent.removeListener(eventListener)
        content?.let { c ->
            nightHostBackMc.removeChild(c)
            c.hide()
        }
        active = false
        setInteractiveMode(false)
    }

    override fun deactivate() {
        room.view.changeEvent.removeListener(eventListener)
        content?.dispose()
        content = null
    }

    override fun onVisibleChanged(value: Boolean) {
        content?.setPlay(value)
    }

    override fun applyColors() {
        // When lit, the air transform tints every night piece; otherwise only the day back object
        // gets the room's transform.
        if (room.view.lit) {
            findNamedChild()?.colorTransform = airColorTransform
            frontMc?.colorTransform = airColorTransform
            nightBackMc.colorTransform = airColorTransform
            content?.colorTransform = airColorTransform
        } else {
            dayBackMc?.colorTransform = colorTransform
        }
        // The window reacts to taps only when it is dark enough.
        setInteractiveMode(room.house.bodyAlpha <= 0.7f)
    }

    companion object

}
