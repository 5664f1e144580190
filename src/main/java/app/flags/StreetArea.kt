/*
 * Tracks the men standing in a stretch of street and the free standing spots in it, and picks new
 * spots in the widest open gap. Men and locations are each kept sorted by x as they are inserted,
 * and computeLength walks both lists together. StreetLocation instances enter and leave the
 * locations list as they are deactivated and activated, and StreetWalkScript adds and removes men.
 * A disposed man is dropped through a listener that each added man carries until it is removed.
 */
package app.flags

import app.creature.Man

import app.galvira.Street
import app.galvira.WelriVex

import app.layers.RandomUtils

import random.RandomSource

import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent

internal class StreetArea(val welriVex: WelriVex, val street: Street, private val startX: Float, private val endX: Float, private val areaWidth: Float, private val spacing: Float) {
    @JvmField
    var walkSpeed = 4.5f
    private val men = ArrayList<Man>()
    private val locations = ArrayList<StreetLocation>()
    /**
     * Fires when an added man is disposed, so the area never keeps a reference to a disposed man.
     */
    private val manDisposedListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            val man = value.actor as Man
            removeMan(man)
        }
    }

    /**
     * Inserts after the last man with a smaller x, so a sorted list stays sorted and a man with an
     * equal x goes before the existing one.
     */
    private fun insertMan(man: Man) {
        var index = 0
        var i = 0
        men.forEach {
            i++
            if (it.x < man.x) index = i
        }
        men.add(index, man)
    }

    private fun removeDisposeListener(man: Man) {
        man.onDisposed.removeListener(manDisposedListener)
    }

    /**
     * Merges men and locations in x order to find the widest gap from startX up to areaWidth,
     * including the tail. It returns a random x inside that gap, keeping one man width clear of
     * its start. Example: startX 0, a man at 100, a location at 300, areaWidth 500: the gaps are
     * 100, 200 and 200, the first 200 wins because the test is strict, and a man width of 20 gives
     * 120 plus up to 160.
     */
    private fun computeLength(): Float {
        var start = startX
        var longersStart = startX
        var longers = 0f
        val menToConsider: Iterator<Man> = men.iterator()
        val locationsToConsider: Iterator<StreetLocation> = locations.iterator()
        var man: Man? = null
        var location: StreetLocation? = null
        var count: Int = 1000
        while (man != null || location != null || menToConsider.hasNext() || locationsToConsider.hasNext()) {
            // Stops the merge with an IllegalStateException after 999 steps.
            check(--count != 0)
            if (man == null && menToConsider.hasNext()) man = menToConsider.next()
            if (location == null && locationsToConsider.hasNext()) location = locationsToConsider.next()
            var end = 0f
            if (man != null) {
                if (location != null) {
                    if (man.x < location.positionX) {
                        end = man.x
                        man = null
                    } else {
                        end = location.positionX
                        location = null
                    }
                } else {
                    end = man.x
                    man = null
                }
            } else {
                end = checkNotNull(location).positionX
                location = null
            }

            val delta = end - start
            if (delta > longers) {
                longersStart = start
                longers = delta
            }
            start = end
        }

        val tail = areaWidth - start
        if (tail > longers) {
            longersStart = start
            longers = tail
        }

        val manWidth = checkNotNull(welriVex.view.projector).computeZoom(endX) * 13.65f

        return longersStart + manWidth + RandomSource.nextFloat() * Math.max(0f, longers - manWidth * 2)
    }

    /**
     * When the toggle is on, marks the area with a pin starting at startX at the projected height
     * of endX, dividing by the view scale.
     */
    init {
        if (ToggleState.isEnabled()) {
            val projection = checkNotNull(welriVex.view.projector)
            val y = projection.projectY(0f, endX)
            val marker = PinMarker("mark$startX")
            marker.setOffsetX(startX / welriVex.viewScale)
            marker.setOffsetY(y / welriVex.viewScale)
            marker.setPinWidth((areaWidth - startX) / welriVex.viewScale)
            welriVex.addChild(marker)
        }
    }

    fun addMan(man: Man) {
        insertMan(man)
        man.onDisposed.addListener(manDisposedListener)
    }

    fun clearAll() {
        men.forEach { removeDisposeListener(it) }
        men.clear()
        locations.clear()
    }

    /**
     * Each listener is detached before dispose, so the disposal listener never removes from men
     * while the list is being iterated.
     */
    fun disposeMen() {
        men.forEach {
            removeDisposeListener(it)
            it.dispose()
        }
        men.clear()
    }

    /**
     * The new location is not added to the list; it joins only through addLocation, which
     * StreetLocation calls on deactivation.
     */
    fun createLocation(): StreetLocation {
        val location = StreetLocation(this)
        location.positionX = computeLength()
        location.positionZ = RandomUtils.randomFloat(endX, spacing)
        return location
    }

    fun createExitLocation(): StreetLocation {
        val location = StreetLocation(this)
        location.positionX = computeLength()
        location.positionZ = RandomUtils.randomFloat(endX, spacing)
        return location
    }

    fun removeLocation(location: StreetLocation) {
        locations.remove(location)
    }

    fun removeMan(man: Man) {
        removeDisposeListener(man)
        men.remove(man)
    }

    /**
     * Uses the same sorted insert as insertMan, but ordered by positionX.
     */
    fun addLocation(newLocation: StreetLocation) {
        var index = 0
        var i = 0
        locations.forEach {
            i++
            if (it.positionX < newLocation.positionX) index = i
        }
        locations.add(index, newLocation)
    }
}
