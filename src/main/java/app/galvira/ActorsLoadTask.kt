/*
 * Loads the street actors' assets as one composite task: a sprite tree from actorsUrl and armature
 * factories for four people and two animals. When both finish successfully, the sprite tree is
 * handed to the factory and to the collection. The getters read lateinit children, so they work
 * only after doInit. getSpriteTree also needs the tree to have loaded.
 */
package app.galvira

import landscape4.LandscapeContext
import app.skeleton.ArmatureFactory
import app.skeleton.ArmatureFactoryCollection
import app.skeleton.ArmatureFactoryCollectionLoadTask
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask

class ActorsLoadTask(
	private val context: LandscapeContext,
	private val actorsUrl: String,
	private val scale: Float
) : CompositeTask() {
	private lateinit var spriteTreeTask: SpriteTreeLoadTask
	private lateinit var armatureFactoryTask: ArmatureFactoryCollectionLoadTask

	fun getArmatureFactory(): ArmatureFactory {
		return armatureFactoryTask.getFactory()
	}

	/** The loaded factories by armature file name ("gentleman", "woman", "boy", "girl", "cat", "dog"). */
	fun getArmatureFactoryCollection(): ArmatureFactoryCollection {
		return armatureFactoryTask.getArmatureFactoryCollection()
	}

	/**
	 * Throws if the tree has not loaded, for example before the task has finished.
	 */
	fun getSpriteTree(): SpriteTree {
		return spriteTreeTask.spriteTree
			?: throw IllegalStateException("Required value was null.".toString())
	}

	override fun doFinish(event: TaskEvent) {
		super.doFinish(event)
		// On failure nothing is wired, and the factories stay without a sprite tree.
		if (!isSuccess()) {
			return
		}
		val spriteTree = spriteTreeTask.spriteTree
			?: throw IllegalStateException("Required value was null.".toString())
		this.getArmatureFactory().setSpriteTree(spriteTree)
		getArmatureFactoryCollection().addSpriteTree(spriteTree)
	}

	override fun doInit() {
		val spriteTreeDisk = SpriteTreeDiskLoadTask(context.renderer, actorsUrl, 2)
		add(spriteTreeDisk)
		spriteTreeTask = spriteTreeDisk


		val baseUrl = "assets://landscape/share/town"
		val manUrl = "$baseUrl/man"
		val factoryTask = ArmatureFactoryCollectionLoadTask(manUrl)

		// People use 0.35 of scale, the cat 0.5 and the dog 0.35; with scale 2 that gives 0.7, 1.0
		// and 0.7.
		factoryTask.addArmatures(
			arrayOf(
				"gentleman",
				"woman",
				"boy",
				"girl"
			), scale * 0.35f
		)
		val animalsUrl = "$baseUrl/animals"
		factoryTask.addArmatures(arrayOf("$animalsUrl/cat"), scale * 0.5f)
		factoryTask.addArmatures(arrayOf("$animalsUrl/dog"), scale * 0.35f)
		add(factoryTask)

		factoryTask.onFinishCallback = Task2.FinishCallback {
			// Drops the finished task from the composite's children; the armatureFactoryTask field
			// keeps it, so the factory getters still reach it.
			removeChild(armatureFactoryTask)
		}

		armatureFactoryTask = factoryTask
	}
}
