/*
 * Spawns cyclists: a boy or a gentleman mounted on a bike on a street picked by menController.
 * Each rides in a random direction under BikeRideBehavior until it passes a stop point beyond the
 * far end. Spawning runs only between hours 7 and 24 outside winter, with 5–120 s between spawns.
 * The first batch is one rider with 10% chance, else none.
 */
package app.galvira

import app.bike.BikeActor
import app.bike.BikeRideBehavior
import app.creature.BoyCreature
import app.creature.CreatureFactory
import app.creature.Man
import app.layers.RandomUtils
import random.RandomSource
import app.util.DelayRange
import rs.lib.mp.pixi.DisplayObjectContainer

class BikeSpawner(welriVex: WelriVex) : ActorSpawner(welriVex) {

	companion object {
		private val bikeDelayRange = DelayRange(5000f, 120000f)
	}

	init {
		delayRange = bikeDelayRange
	}

	override fun shouldRun(): Boolean {
		val hour = welriVex.getContext().clock.getHourOfDay()
		val season = welriVex.getContext().getSeasonInfo().getSeasonId()
		// Both bounds are strict: hour 7.0 blocks spawning, 7.25 allows it.
		return hour > 7f && hour < 24f && season != "winter"
	}

	override fun getSpawnCount(): Int = if (RandomSource.Default.nextDouble() < 0.1) 1 else 0

	override fun spawnActor(fromEdge: Boolean) {
		val random = RandomSource.Default
		// Picks a boy with 40% chance, else a gentleman.
		val styleName = if (random.nextDouble() < 0.4) "boy" else "gentleman"
		val man = CreatureFactory.create(welriVex.creatureContext, styleName) as Man
		man.vectorScale = welriVex.getVectorScale() * 0.35f
		man.canTap = false
		if (man is BoyCreature) {
			man.tiltAngle = RandomUtils.randomFloat(5f, 20f)
		}
		man.updateLayout()
		val bikeSymbol = welriVex.actorsSpriteTree.createDisplayObject("BikeSymbol") as DisplayObjectContainer
		val bike = BikeActor(welriVex.actorsSpriteTree, welriVex.view, man, bikeSymbol)
		// The rider shows his armature along the street (profile) before the bike goes into it.
		man.applyDirection()
		bike.mount()
		val route = welriVex.menController.pickStreet()
		man.direction = if (random.nextDouble() < 0.5) 2 else 1
		val script = BikeRideBehavior(man, bike)
		// Direction 2 heads toward endX, so the ride stops one rider width past that end;
		// direction 1 stops one width before startX.
		val stopX = if (man.direction == 2) route.endX + man.getWidth() else route.startX - man.getWidth()
		script.setStopX(stopX)
		man.setWorldZ(route.getInterpolatedZ())
		if (fromEdge) {
			// Edge spawns start one rider width outside the end opposite the stop point.
			val startX = if (man.direction == 2) route.startX - man.getWidth() else route.endX + man.getWidth()
			man.setWorldX(startX)
		} else {
			man.setWorldX(route.getInterpolatedX())
		}
		// Speed scales with size: 200 × vectorScale 0.35 / 1000 × scale 1 gives 0.07.
		bike.applySpeed(RandomUtils.randomFloat(140f, 300f) * man.vectorScale / 1000f * man.getScale())
		welriVex.addActor(man)
		man.runScript(script)
	}
}
