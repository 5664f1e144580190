/*
 * Shows a sprite built from a sprite tree loaded from filePath, but only while the part is
 * attached and the subclass says the sprite is needed. updateSpriteVisibility() stores the last
 * decision in attached2. Turning the sprite on starts the load on first need, or adds the sprite
 * at once if the load already finished without error; turning it off removes the sprite.
 * onDetach() also turns it off. When a load started this way finishes, loadListener adds the
 * sprite only if it is still attached, still needed and the load was not cancelled. Subclasses
 * build the sprite in createSprite() and are told through onSpriteAdded() and onSpriteRemoving().
 */
package landscape2

import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask

abstract class SpriteLandscapePart(private val filePath: String, name: String?, tag: String?) :
    LandscapePart(name, tag) {
    @JvmField
    var spriteScale: Float
    /**
     * The last isSpriteNeeded() result that was acted on; it is separate from the part's own
     * attached flag.
     */
    private var attached2 = false

    @JvmField
    protected var sprite: DisplayObjectContainer? = null

    init {
        spriteScale = 1f
        setPreloadDisabled(true)
    }

    private val loadListener: Task2.FinishCallback =
        object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (event.task.isCancelled) return
                if (!attached) return
                if (!isSpriteNeeded()) return
                addSprite()
            }
        }

    /**
     * The load task is in one of four states. If it has not started, this starts it and
     * loadListener adds the sprite later. If it is running, this waits. If it failed, no sprite is
     * added. If it finished successfully, the sprite is added now.
     */
    private fun loadOrAddSprite() {
        val parent = requirePreloadTask()
        if (!parent.isStarted) {
            parent.start()
            return
        }
        if (parent.isRunning) {
            return
        }
        if (parent.error != null) {
            return
        }
        addSprite()
    }

    protected fun updateSpriteVisibility() {
        val spriteNeeded: Boolean = isSpriteNeeded()
        if (attached2 == spriteNeeded) return
        attached2 = spriteNeeded
        if (!spriteNeeded) {
            removeSprite()
            return
        }
        loadOrAddSprite()
    }

    override fun createPreloadTask(): Task2 {
        val result = SpriteTreeDiskLoadTask(renderer, filePath, 4)
        result.onFinishCallback = loadListener
        return result
    }

    override fun onAttachShallow() {
        updateSpriteVisibility()
    }

    /**
     * Does nothing when there is no sprite; checkNotNull throws if the sprite has already lost its
     * parent.
     */
    private fun removeSprite() {
        val sprite = sprite ?: return
        onSpriteRemoving()
        val parent = checkNotNull(sprite.parent)
        parent.removeChild(sprite)
        this.sprite = null
    }

    /**
     * The cast assumes the preload task is the SpriteTreeLoadTask that createPreloadTask() builds,
     * and it throws when there is no preload task.
     */
    protected val spriteTree: SpriteTree?
        get() = (preloadTask as SpriteTreeLoadTask).spriteTree

    private fun requireSpriteTree(): SpriteTree {
        return checkNotNull(spriteTree)
    }

    protected abstract fun isSpriteNeeded(): Boolean
    protected abstract fun onSpriteAdded()
    protected abstract fun onSpriteRemoving()

    /**
     * Sprite tree can be explored at this moment.
     */
    protected abstract fun createSprite(spriteTree: SpriteTree): DisplayObjectContainer

    override fun onDetach() {
        if (!attached2) return
        attached2 = false
        removeSprite()
    }

    private fun addSprite() {
        // Preconditions: no sprite may be present and the sprite must still be needed; either
        // violation throws IllegalArgumentException.
        if (sprite != null) throw IllegalArgumentException("Failed requirement.")
        if (!isSpriteNeeded()) throw IllegalArgumentException("Failed requirement.")
        val sprite = createSprite(requireSpriteTree())
        this.sprite = sprite
        getContainer().addChild(sprite)
        onSpriteAdded()
    }
}
