/*
 * Shows a sequence of atlas sub-textures as one display object, starting on the first, so the
 * array must be non-empty. Frame updates are enabled so doFrameUpdate can step frames while
 * playing is set. gotoFrame stops playback and shows the given index wrapped to the frame count.
 */
package rs.lib.mp.pixi

class MovieClip(subTextures: Array<AtlasUvMapper>): TextureDisplayObject(subTextures[0]) {
    val frames: Array<AtlasUvMapper>
    var currentFrame = 0
        private set
    private val step = 1
    private val loop = true
    private var playing = false
    init {
        frames = subTextures
        isFrameUpdateEnabled = true
    }

    override fun doFrameUpdate() {
        if (!playing) return
        val frameIndex = currentFrame + step
        currentFrame = frameIndex
        if (!loop && frameIndex >= frames.size) {
            if (frameIndex > frames.size - 1) {
                gotoFrame(frames.size - 1)
            }
            return
        }

        // currentFrame keeps growing while the texture index wraps, e.g. with 4 frames,
        // currentFrame 5 shows frames[1].
        setTexture(frames[frameIndex % frames.size])
    }

    val frameCount: Int
        get() = frames.size

    fun gotoFrame(frame: Int) {
        playing = false
        currentFrame = frame
        setTexture(frames[frame % frames.size])
    }

    fun stop() {
        playing = false
    }
}
