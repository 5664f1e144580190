/*
 * Loads a sprite tree from two files sharing one base path, the atlas from path.png and the node
 * tree from path.bin, by adding both as subtasks of this composite task. When the whole task
 * finishes successfully, the two results are combined into a SpriteTree kept in spriteTree.
 */
package rs.lib.mp.pixi

import resource.PathResourceLocator
import rs.core.task.TaskEvent
import app.dob.LoaderTask
import app.dob.LoaderTaskFactory
import app.dob.DisplayObject as MpFbDisplayObject

class SpriteTreeDiskLoadTask(renderer: PixiRenderer, private val path: String, private val unit: Int) : SpriteTreeLoadTask(renderer) {
  private lateinit var textureLoadTask: BitmapTextureTask
  private lateinit var dobTreeTask: LoaderTask
  private var dobTree: MpFbDisplayObject? = null

  init {
    name = "SpriteTreeDiskLoadTask(), path=$path"
  }

  override fun doFinish(e: TaskEvent) {
    super.doFinish(e)
    // Nothing is done for a task that never started; on failure, the texture is disposed only if
    // doInit got as far as creating its subtask.
    if (!isStarted) return
    if (!isSuccess) {
      if (this::textureLoadTask.isInitialized) {
        textureLoadTask.texture.dispose()
      }
      return
    }
    val node = dobTreeTask.getNative() as MpFbDisplayObject
    dobTree = node
    val texture = textureLoadTask.texture
    texture.name = path
    spriteTree = SpriteTree(texture, node)
  }

  override fun doInit() {
    // A disposed renderer cancels the task before any subtask is added.
    if (renderer.isDisposed) {
      cancel()
      return
    }
    var schemePath = "$path.png"
    val textureTask = BitmapTextureLoaders.createTask(renderer, PathResourceLocator(schemePath))
    textureTask.unit = unit
    // isLoaded is read here, so setLoaded has to be called before the task initializes for it to
    // affect mipmaps.
    textureTask.mipmaps = isLoaded
    add(textureTask)
    this.textureLoadTask = textureTask

    schemePath = "$path.bin"

    val dobTreeTask = LoaderTaskFactory.create(PathResourceLocator(schemePath), "FbDisplayObject")
    add(dobTreeTask)
    this.dobTreeTask = dobTreeTask
  }


  override fun toString(): String {
    return super.toString() + ", path=" + path
  }
}
