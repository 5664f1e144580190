/*
 * Extends SceneContainer with frame and timing settings and two lists of attached objects:
 * TextContainer timers and CaptionedContainer scripts. addTimer and addScript throw on null but
 * skip an object already present. detachChildren runs the base version, then detaches each timer's
 * and each script's children before emptying their lists. findTimer and findScript return the
 * first entry whose text or caption equals the argument, or null.
 */
package scene

class Sprite : SceneContainer() {
    lateinit var name: String
    var startFrame: Int = 0
    var endFrame: Int = 0
    var frameCount: Int = 0
    var frameRate: Int = 0
    /** Times the animation plays; 0 for ever. */
    var loop: Int = 0
    var playable: Boolean = false
    /** Its length in ms: up to the end of its shortest timeline. */
    var length: Int = 0

    var visible: Boolean = true
    private val children2 = ArrayList<Any>()
    /**
     * timers is public, so entries added to it directly bypass the null and duplicate checks in
     * addTimer.
     */
    val timers = ArrayList<TextContainer>()
    private val scripts = ArrayList<CaptionedContainer>()

    public override fun detachChildren() {
        super.detachChildren()
        children2.clear()

        for (timer in timers) {
            timer.detachChildren()
        }
        timers.clear()

        for (script in scripts) {
            script.detachChildren()
        }
        scripts.clear()
    }


    fun addScript(script: CaptionedContainer?) {
        if (script == null) {
            throw RuntimeException("ArgumentError")
        }
        if (scripts.indexOf(script) == -1) {
            scripts.add(script)
        }
    }

    fun addTimer(timer: TextContainer?) {
        if (timer == null) {
            throw RuntimeException("ArgumentError")
        }
        if (timers.indexOf(timer) == -1) {
            timers.add(timer)
        }
    }

    fun isVisible(): Boolean {
        return visible
    }

    fun findScript(caption: String?): CaptionedContainer? {
        for (script in scripts) {
            if (script.caption == caption) return script
        }
        return null
    }

    fun findTimer(name: String?): TextContainer? {
        for (timer in timers) {
            if (timer.text == name) return timer
        }
        return null
    }
}
