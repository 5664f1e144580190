/*
 * Base for tasks that produce a SpriteTree; the result stays in spriteTree until disposal, which
 * disposes the tree and its texture.
 */
package rs.lib.mp.pixi

import rs.core.task.CompositeTask

abstract class SpriteTreeLoadTask(@JvmField protected var renderer: PixiRenderer): CompositeTask() {

  @JvmField
  var spriteTree: SpriteTree? = null

  var isLoaded: Boolean = false
    private set

  fun getSpriteTree(): SpriteTree = checkNotNull(spriteTree)

  fun setLoaded(value: Boolean) {
    isLoaded = value
  }

  override fun doDispose() {
    spriteTree?.dispose()
    spriteTree = null
    super.doDispose()
  }
}
