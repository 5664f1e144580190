/*
 * Spawns cats that walk along a random man street, with 5–240 s between spawns. No shouldRun
 * override is made, so enabling alone lets them spawn. Each cat gets a size-based speed, a random
 * depth and walk bounds one cat width past each end of the street. A walk that finishes
 * uncancelled removes the cat from the scene and disposes it.
 */
package app.galvira

import cat2.Cat
import app.creature.CatWalkScript
import app.creature.CreatureFactory
import random.RandomSource
import app.galvira.Street
import script.Script
import app.util.DelayRange
import util.DirectionUtil
import graphics.math.Vec2
import rs.lib.mp.pixi.DisplayUtil

class CatSpawner(welriVex: WelriVex) : ActorSpawner(welriVex) {

	companion object {
		private val fixedDelayRange = DelayRange(5000f, 5000f)
		private val catDelayRange = DelayRange(5000f, 240000f)
	}

	init {
		delayRange = catDelayRange
	}

	override fun getSpawnCount(): Int {
		val roll = RandomSource.Default.nextDouble()
		// One roll sets the batch: below 0.0001 gives 3, below 0.05 gives 2, below 0.3 gives 1,
		// else 0.
		var count = if (roll < 0.3) 1 else 0
		if (roll < 0.05) {
			count++
		}
		val total = if (roll < 0.0001) count + 1 else count
		// Six cats when the constant delay range is the one in use.
		return if (catDelayRange === fixedDelayRange) 6 else total
	}

	override fun spawnActor(fromEdge: Boolean) {
		val cat = CreatureFactory.create(welriVex.creatureContext, "cat") as Cat
		val scale = welriVex.getVectorScale() * 0.5f
		cat.baseScale = scale
		// Speed factor falls as size grows while speeds rise. Vector scale 1 gives scale 0.5,
		// factor 40, speed 0.02 and ease 0.0001.
		cat.speedFactor = 20f / scale
		val speed = 0.04f * scale
		cat.setDefaultSpeed(speed)
		cat.speed = speed
		cat.easeSpeed = scale * 0.00020000001f
		cat.randomizeBody()
		val list = welriVex.manStreetIndices
		val random = RandomSource.Default
		// Truncating nextDouble × size gives an index from 0 to size−1; at least one man street is
		// needed.
		val streetIndex = list[(random.nextDouble() * welriVex.manStreetIndices.size).toInt()]
		val item = welriVex.streets[streetIndex]
		val route = item as Street
		cat.direction = 2
		val provider = cat.body2
		// The profile armature is chosen before measuring, so width and height come from that
		// pose.
		provider.selectArmature("Profile")
		val minZ = route.minZ
		cat.setWorldZ((minZ + (route.maxZ - minZ) * random.nextDouble()).toFloat())
		val extent = Vec2()
		DisplayUtil.computeExtent(provider.displayObject, extent)
		cat.setWidth(extent.getValues()[0] * cat.getScale())
		cat.setHeight(extent.getValues()[1] * cat.getScale())
		val walkScript = CatWalkScript(cat)
		walkScript.leftX = route.minX - cat.getWidth()
		walkScript.rightX = route.maxX + cat.getWidth()
		if (fromEdge) {
			// An edge spawn starts at the left bound heading in direction 2, or half the time at
			// the right bound turned around.
			cat.setWorldX(walkScript.leftX)
			if (random.nextDouble() < 0.5) {
				cat.setWorldX(walkScript.rightX)
				cat.direction = DirectionUtil.opposite(cat.direction)
			}
		} else {
			val minX = route.minX
			cat.setWorldX((minX + (route.maxX - minX) * random.nextDouble()).toFloat())
			// A mid-street spawn keeps direction 2 or, half the time, takes direction 1.
			if (random.nextDouble() < 0.5) {
				cat.direction = 1
			}
		}
		walkScript.onFinishCallback = Script.Listener {
			// A cancelled walk leaves the cat in the scene and undisposed.
			if (it.isCancelled) {
				return@Listener
			}
			if (welriVex.checkActorParent(cat)) {
				welriVex.removeActor(cat)
			}
			cat.dispose()
		}
		welriVex.addActor(cat)
		cat.runScript(walkScript)
	}

}
