/*
 * Spawns a woman pushing a carriage along a street picked by menController. The woman comes from
 * manFactory with movement, tapping and selection off. Her target is set first, then the carriage
 * copies her scale, direction, speed and depth and goes ahead of her. The carriage is disposed
 * when she is. Spawning runs between hours 8.5 and 20 outside winter, with 5–300 s between spawns.
 */
package app.galvira

import brivefen.StreetWalkScript
import app.creature.WomanOutfit
import random.RandomSource
import app.util.DelayRange
import util.DirectionUtil
import app.village.carriage.CarriageSymbol
import rs.core.event.ObjectEventListener
import kotlin.math.abs

class WomanSpawner(welriVex: WelriVex) : ActorSpawner(welriVex) {

	companion object {
		private val womanDelayRange = DelayRange(5000f, 300000f)
	}

	init {
		delayRange = womanDelayRange
	}

	override fun shouldRun(): Boolean {
		val hour = welriVex.getContext().clock.getHourOfDay()
		val season = welriVex.getContext().getSeasonInfo().getSeasonId()
		// Compares by value, so any season id string equal to "winter" blocks spawning,
		// whatever its instance.
		return hour > 8.5 && hour < 20f && season != "winter"
	}

	override fun getSpawnCount(): Int = if (RandomSource.Default.nextDouble() < 0.1) 1 else 0

	public override fun spawnActor(fromEdge: Boolean) {
		val scale = welriVex.getVectorScale() * 0.35f
		val ctrl = welriVex.menController
		val woman = ctrl.manFactory.createMan("woman")
		woman.controlled = true
		woman.canMove = false
		woman.canTap = false
		woman.isVisible = false
		woman.setSelectable(false)
		woman.setInteractive(false)
		(woman.body as WomanOutfit).armPose = 2
		woman.updateLayout()
		val route = ctrl.pickStreet()
		woman.setTarget(if (fromEdge) ctrl.findEdgeLocation(route) else ctrl.findRandomLocation(route))
		val carriage = CarriageSymbol(welriVex)
		carriage.setup()
		// Disposes the carriage together with the woman, skipping it if it was already disposed.
		woman.onDisposed.add(ObjectEventListener<Any?> {
			if (!carriage.isDisposed()) {
				carriage.dispose()
			}
		})
		carriage.setScale(woman.getBodyScale())
		carriage.direction = woman.getDirection()
		// Speed is computed first so vx is current; the carriage takes its magnitude, with
		// direction set on its own.
		woman.updateSpeed()
		carriage.vx = abs(woman.vx)
		carriage.setWorldY(woman.getWorldY())
		carriage.setWorldZ(woman.getWorldZ())
		// With vector scale 1 and carriage scaleX 1, dx = 68 × 0.35 = 23.8, always added toward
		// larger X.
		val dx = 68 * scale * carriage.getScaleX()
		carriage.setWorldX(woman.getWorldX() + dx)
		welriVex.addActor(carriage)
		if (fromEdge) {
			// Shifts both by the same amount so their spacing holds. For example, dx 23.8, width
			// 40 and sign +1 move each back 43.8.
			val correction = dx + DirectionUtil.sign(woman.getDirection()) * carriage.getWidth() / 2f
			woman.setWorldX(woman.getWorldX() - correction)
			carriage.setWorldX(carriage.getWorldX() - correction)
		}
		carriage.start()
		val walkScript = StreetWalkScript(woman, route)
        woman.toDisposeOnExit = true
		woman.runScript(walkScript)
	}
}
