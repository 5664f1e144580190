/*
 * Shows a snowman sprite only in winter and only while the sun beam model allows it, revealing its
 * parts over the days before Christmas Eve and animating its eyes. createSprite builds the sprite,
 * a FireMonitor with "sleep" and "wake" events on the context clock, and two eye players, then
 * registers the blink, sleep and visibility listeners. onSpriteAdded then refreshes parts, snow
 * tint and blinking, and onSpriteRemoving unregisters the listeners. Blinks come from a timer
 * rescheduled at random intervals and stop while asleep, hidden or not playing.
 */
package app.landscape.items

import app.layers.RandomUtils
import app.time.Calendar2
import app.time.DelayTimer
import app.time.FireEvent
import app.time.FireMonitor
import app.time.TimeUtils
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import landscape2.SpriteLandscapePart
import landscape4.UpdateDelta
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.SpriteTree
import debug.DebugFlags

class SnowmanLandscape(parentContainerKey: String, name: String? = null) : SpriteLandscapePart("landscape/share/snowman", parentContainerKey, name) {
    private lateinit var sleepMonitor: FireMonitor
    private var leftEyeBlinker: MovieClipPlayer? = null
    private var rightEyeBlinker: MovieClipPlayer? = null
    /**
     * Shared by every blink: scheduleBlink rewrites its delay and restarts it, while the sleep and
     * visibility paths start or stop it.
     */
    private val blinkTimer = DelayTimer(1000, 1)

    init {
        pseudoZ = 20f
    }

    /**
     * Picks a delay between 1500 and 4000 ms, truncated to whole milliseconds. Cancelling before
     * starting makes the new delay take effect even if the timer was already running.
     */
    private fun scheduleBlink() {
        val delayMillis = RandomUtils.randomFloat(1500f, 4000f).toLong()
        blinkTimer.delay = delayMillis
        blinkTimer.cancel()
        blinkTimer.start()
    }

    /**
     * Requires the sprite, because the steps below read its children and the sleep monitor created
     * with it.
     */
    private fun refreshAll() {
        if (sprite == null) {
            return
        }

        updateFaceParts()
        updateSnow()
        updateBlinkTimer()
    }

    /**
     * Synchronizes eye animation with sleep state. When sleeping, eyes are locked closed.
     * When awake, blinking is restored.
     */
    private fun syncEyesWithSleep() {
        val isSleeping = sleepMonitor.getCurrentState() == "sleep"
        val left = leftEyeBlinker
        val right = rightEyeBlinker
        // Without both players there are no eyes to animate, so blinking is halted.
        if (left == null || right == null) {
            blinkTimer.stop()
            return
        }

        if (isSleeping) {
            // Locked closed state (frame 11)
            left.getMovieClip().gotoFrame(11)
            left.setPaused(false)

            right.getMovieClip().gotoFrame(11)
            right.setPaused(false)

            blinkTimer.stop()
        } else {
            // Awake state. Ensure they start from the beginning and begin blinking cycle
            left.gotoStart()
            right.gotoStart()

            if (!blinkTimer.isRunning()) {
                blinkTimer.start()
            }
        }
    }

    /**
     * Attachment is checked first because context is read. The result is true only for the
     * "winter" season id with snowmanVisible set.
     */
    override fun isSpriteNeeded():Boolean {
        if (!isAttached()) {
            return false
        }
        val dayState = context.getDayModel().getSeasonId()
        return dayState == "winter" && context.sunBeam.snowmanVisible
    }

    override fun createSprite(spriteTree: SpriteTree):DisplayObjectContainer {
        val resultSprite = spriteTree.createDisplayObject("Snowman") as DisplayObjectContainer

        // A sprite can be created again after removal, so the previous monitor and eye players are
        // disposed before they are replaced.
        if (this::sleepMonitor.isInitialized) {
            sleepMonitor.dispose()
        }
        leftEyeBlinker?.dispose()
        rightEyeBlinker?.dispose()
        val monitor = FireMonitor(context.clock)
        val events = ArrayList<FireEvent>().apply {
            add(FireEvent(20f, "sleep"))
            add(FireEvent(9f, "wake"))
        }
        monitor.setEvents(events)
        sleepMonitor = monitor

        // Every listener added here is removed in onSpriteRemoving. Keeping the two paired stops a
        // re-created sprite from registering them twice.
        context.sunBeam.snowmanVisibleEvents.add(weatherListener)

        resultSprite.setScaleX(scale)
        resultSprite.setScaleY(scale)

        blinkTimer.tickEvent.add(blinkListener)
        sleepMonitor.changed.add(sleepListener)

        val head = resultSprite.getChildByName("head") as DisplayObjectContainer

        val leftEye = head.getChildByName("leftEye") as MovieClip

        val rightEye = head.getChildByName("rightEye") as MovieClip

        // Eye speed scales inversely with the debug time scale and is truncated to Int: a scale of
        // 1 gives 30, and 2 gives 15.
        val frameRate = (30f / DebugFlags.timeScale).toInt()

        leftEyeBlinker = MovieClipPlayer(leftEye).apply {
            setFrameRate(frameRate)
        }

        rightEyeBlinker = MovieClipPlayer(rightEye).apply {
            setFrameRate(frameRate)
        }

        return resultSprite
    }

    private fun updateFaceParts() {
        val nowTime = context.clock.localTime
        val currentMonth = TimeUtils.getMonth(nowTime)

        // A countdown is computed only when the month index plus one equals 12. Every other month
        // uses 7, so the snowman shows complete.
        val daysLeft = if (currentMonth + 1 == 12) {
            val timezoneOffset = context.clock.getTimeZone()
            var christmas = Calendar2.now().apply {
                clear()
                setTimeInMillis(TimeUtils.getTimeWithOffset(timezoneOffset))
                setField(Calendar.MONTH, Calendar.DECEMBER)
                setField(Calendar.DAY_OF_MONTH, 24)
            }
            // Preview or debug mode builds Christmas Eve from the current calendar, skipping the
            // clear and the time-zone offset used above.
            if (previewMode || DebugFlags.isDebugMode) {
                christmas = Calendar2.now().apply {
                    setField(Calendar.MONTH, Calendar.DECEMBER)
                    setField(Calendar.DAY_OF_MONTH, 24)
                }
            }

            // Counted from six days (in milliseconds) before Christmas Eve
            val daysToGo = TimeUtils.daysBetween(nowTime, christmas.timeInMillis - 518400000L)

            (daysToGo + 1L).toInt()
        } else 7
        // Clamped to 1..7, with preview forcing 7. For example, daysLeft 4 shows button2, head,
        // button1 and button3 but hides the eyes, smile, hands, nose and hat. Zero or less still
        // gives stage 1, where only button2 among the checked parts is hidden.
        val progress = min(7, max(1, if (previewMode) 7 else daysLeft))
        val resultSprite = sprite ?: throw IllegalStateException("Required value was null.")

        val head = ( resultSprite.getChildByName("head")as DisplayObjectContainer)

        resultSprite.getChildByName("button2").visible = progress >= 2

        head.visible = progress >= 3

        resultSprite.getChildByName("button1").visible = progress >= 3

        resultSprite.getChildByName("button3").visible = progress >= 4

        (head.getChildByName("leftEye")).visible = progress >= 5

        head.getChildByName("rightEye").visible = progress >= 5

        head.getChildByName("smile").visible = progress >= 5


        resultSprite.getChildByName("leftHand").visible = progress >= 5

        resultSprite.getChildByName("rightHand").visible = progress >= 5

        head.getChildByName("nose").visible = progress >= 6

        resultSprite.getChildByName("hat").visible = progress >= 7

        // Apply initial sleep state
        syncEyesWithSleep()
    }

    private fun updateSnow() {
        val resultSprite = sprite ?: return
        applyColorTransform3(resultSprite, pseudoZ, "snow")
    }

    /**
     * Blinking runs only while the landscape is playing and the snowman is awake; in every other
     * case the timer is stopped.
     */
    private fun updateBlinkTimer() {
        if (sprite == null) {
            return
        }

        val isSleeping = sleepMonitor.getCurrentState() == "sleep"
        if (isLandscapePlaying() && sprite != null && !isSleeping) {
            blinkTimer.start()
        } else {
            blinkTimer.stop()
        }
    }

    override fun onSpriteAdded() {
        refreshAll()
    }

    /**
     * Undoes exactly what createSprite registered. sleepMonitor itself is not disposed here;
     * createSprite or onDispose handles that.
     */
    override fun onSpriteRemoving() {
        blinkTimer.tickEvent.remove(blinkListener)
        blinkTimer.stop()

        sleepMonitor.changed.remove(sleepListener)

        context.sunBeam.snowmanVisibleEvents.remove(weatherListener)
    }

    /**
     * The monitor check is guarded because createSprite may never have run, leaving sleepMonitor
     * uninitialized.
     */
    override fun onDispose() {
        if (this::sleepMonitor.isInitialized) {
            sleepMonitor.dispose()
        }
        leftEyeBlinker?.dispose()
        leftEyeBlinker = null
        rightEyeBlinker?.dispose()
        rightEyeBlinker = null
        super.onDispose()
    }

    /**
     * A full or day change can add or remove the sprite, so visibility is settled first, then the
     * snow tint, and nothing else runs. A light-only change just retints an existing sprite.
     */
    override fun onUpdate(delta: UpdateDelta) {
        if (delta.allChanged || delta.dayChanged) {
            updateSpriteVisibility()
            updateSnow()
            return
        }

        if (sprite == null) {
            return
        }

        if (delta.lightChanged) {
            updateSnow()
        }
    }

    /**
     * Hiding the part stops blinking; showing it restarts blinking only if updateBlinkTimer's
     * playing and awake checks pass.
     */
    override fun onVisibleChanged(visible: Boolean) {
        updateBlinkTimer()
    }

    
    /**
     * Each tick resets both eyes to their start with end frame 11, paused and not reversed, then
     * schedules the next blink with a fresh random delay. Both players are created together, so
     * the right one is required whenever the left exists.
     */
    private val blinkListener = object : rs.core.event.ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            leftEyeBlinker?.let { left ->
                left.gotoStart()
                left.setEndFrame(11)
                left.setPaused(true)
                left.setReverse(false)

                val right = rightEyeBlinker ?: error("Required value was null.")
                right.gotoStart()
                right.setEndFrame(11)
                right.setPaused(true)
                right.setReverse(false)
            }
            scheduleBlink()
        }
    }
    
    /**
     * Runs on each state change of the monitor, so eyes follow sleep and wake transitions as they
     * happen.
     */
    private val sleepListener = object : rs.core.event.ObjectEventListener<FireEvent> {
        override fun onEvent(value: FireEvent) {
            syncEyesWithSleep()
        }
    }
    
    /**
     * Reacts to sun beam visibility events so the sprite appears or disappears without waiting for
     * a day change.
     */
    private val weatherListener = object : rs.core.event.ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateSpriteVisibility()
        }
    }

    companion object {
        /**
         * Shared by all instances and only read here. When true, updateFaceParts shows the
         * finished snowman.
         */
        private var previewMode = false
    }
}
