/*
 * Loads the train sprite tree and the train skeleton armatures as two child tasks of one composite
 * task. Once the whole composite succeeds, it registers the sprite tree with the armature
 * collection. The two getters read lateinit fields that are set in doInit, so they can be used
 * only after initialisation.
 */
package app.trains

import app.skeleton.ArmatureFactoryCollection
import app.skeleton.ArmatureFactoryCollectionLoadTask
import landscape2.Landscape
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask

class TrainAssetLoadTask(private val landscape: Landscape) : CompositeTask() {

    private lateinit var spriteTreeLoadTask: SpriteTreeLoadTask

    private lateinit var armatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask

    val armatureFactoryCollection: ArmatureFactoryCollection
        get() {
            return armatureFactoryCollectionLoadTask.getArmatureFactoryCollection()
        }

    val spriteTree: SpriteTree?
        get() {
            return spriteTreeLoadTask.spriteTree
        }


    /**
     * This step is skipped on failure, because the sprite tree may then be missing. If a
     * successful load still left the tree null, checkNotNull throws IllegalStateException.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!isSuccess()) return
        val tree = checkNotNull(spriteTreeLoadTask.spriteTree)
        armatureFactoryCollection.addSpriteTree(tree)
    }

    override fun doInit() {
        val u = landscape.getAssetsUrl() + "/train_collection"
        val load = SpriteTreeDiskLoadTask(landscape.getRenderer(), u, 4)
        add(load)
        spriteTreeLoadTask = load
        val load2 = ArmatureFactoryCollectionLoadTask(checkNotNull(landscape.getAssetsUrl()))
        load2.addArmatures(arrayOf("train_collection_skeleton"), 1 * 1.7916666f)
        add(load2)
        // When the armature load finishes, it removes itself from this composite. The callback
        // reads the field assigned at the end of doInit rather than load2.
        load2.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val task = armatureFactoryCollectionLoadTask
                removeChild(task)
            }
        }
        armatureFactoryCollectionLoadTask = load2
    }
}
