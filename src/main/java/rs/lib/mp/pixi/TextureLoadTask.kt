package rs.lib.mp.pixi

/**
 * A task that loads the data of one texture (the texture field of BitmapTextureTask).
 */
abstract class TextureLoadTask : BitmapTextureTask() {
    /**
     * The texture's reload factory: when the GL context is lost the texture manager asks it for a
     * new task that loads the texture again. A factory overrides one of the four; each falls back
     * to the next.
     */
    abstract class TextureListener {
        open fun createLoadTask(): TextureLoadTask = create()

        open fun create(): TextureLoadTask = createTask()

        open fun createTask(): TextureLoadTask = checkNotNull(build()) { "TextureListener built no task" }

        open fun build(): TextureLoadTask? = throw IllegalStateException("TextureListener builds no task")
    }
}
