/*
 * Draws one village house whose light follows a daily sleep and wake schedule. Attaching builds a
 * FireMonitor on the scene moment with two events, the resident's sleep frame labelled "sleep" and
 * wake frame labelled "wake", and each change of the current event reruns updateLight.
 * positionBody tints the house and refreshes the light, both on attach and on full, light or
 * astronomical updates. Detaching unhooks and disposes the monitor. Because sleepMonitor is
 * lateinit, attach must run before detach or any update.
 */
package app.scene.village

import landscape2.LandscapePart
import landscape4.UpdateDelta
import lighting.LampComponent
import app.time2.NameHashes.NameHasher
import rs.core.event.ObjectEventListener
import app.time.FireEvent
import app.time.FireMonitor
import app.time.TimeUtils

class HouseSleeper(name: String?, info: VillageResident) : LandscapePart(name) {
    private lateinit var sleepMonitor: FireMonitor
    private val info = info
    private val garland = LampComponent("garland_mc")
    private val sleepListener = object : ObjectEventListener<FireEvent> {
        override fun onEvent(value: FireEvent) {
            updateLight()
        }
    }

    init {
        // Only flagged residents get the garland added as a child.
        if (info.isFlagged) {
            addChild2(garland)
        }
    }

    private fun positionBody() {
        val container = container
        val body = container.getChildren().firstOrNull{ it.nameHash == NameHasher.hash("body_mc") }
        // With no body_mc child, the whole container takes the ground color and the light is not
        // refreshed on this call.
        if (body == null) {
            applyGroundColor(container, 200f)
            return
        }
        applyGroundColor(body, 200f)

        updateLight()
    }

    private fun updateLight() {
        val container = this.container
        val light = container.getChildren().firstOrNull{ it.nameHash == NameHasher.hash("light_mc") } ?: return
        // The light shows only while the scene is dark and the monitor's current event is "wake".
        // With no current event the comparison is false, so the light stays hidden.
        var visible = context2.light.isDark()
        visible = visible and (sleepMonitor.getCurrentEvent()?.state == "wake")
        // The tower is only lit on the first and the last day of the week
        if ("tower" == info.getKind()) {
            val day = TimeUtils.getDayOfWeek(context2.moment.localTime)
            visible = visible && (day == 7 || day == 1)
        }
        light.isVisible = visible

        // Hidden lights skip the color transform.
        if (!visible) return
        applyColorTransform3(light, 200f, "light")
    }

    override fun onDetach() {
        sleepMonitor.changed.remove(sleepListener)
        sleepMonitor.dispose()
    }

    override fun onUpdate(updateDelta: UpdateDelta) {
        if (updateDelta.allChanged || updateDelta.lightChanged || (updateDelta.momentDelta?.astroChanged == true)) {
            positionBody()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
    }

    override fun onAttachShallow() {
        sleepMonitor = FireMonitor(context2.moment)
        sleepMonitor.changed.add(sleepListener)
        val list = ArrayList<FireEvent>()
        list.add(FireEvent(info.getSleepFrame(), "sleep"))
        list.add(FireEvent(info.getWakeFrame(), "wake"))
        sleepMonitor.setEvents(list)
        positionBody()
    }
}
