/*
 * Keeps a man seated at a cafe chair and decides when he leaves. onStart claims the chair, shows
 * the Sit armature, draws a stay length from the cafe's delayRange and subscribes to the cafe's
 * invalidation and the context's deltas; onExit undoes these. Each timer holds the milliseconds
 * left, or -1 when off, and onUpdate counts it down. onUpdate alternates drinkUp and drinkDown and
 * checks now and then for companions at the table. When the stay timer or the closed-cafe timer
 * runs out, it walks the man away once he is not mid-drink.
 */
package app.cafe

import app.creature.Man
import app.creature.ManRouteScript
import app.creature.ManScriptBase
import app.layers.RandomUtils
import app.skeleton.Armature
import landscape4.UpdateDelta
import app.util.DelayRange
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.InputEvent
import animation.AnimationEvent

class ManCafeSitScript (
    man: Man,
    private val chair: CafeChairLocation?
) : ManScriptBase(man) {
    companion object {
        private val drinkUpDelayRange =
            DelayRange(5000f, 60000f)
        private val drinkDownDelayRange =
            DelayRange(2000f, 4000f)
        private val chairCheckDelayRange =
            DelayRange(5000f, 60000f)
        private val stateCheckDelayRange =
            DelayRange(2000f, 10000f)
    }

    /**
     * Set when drinkUp starts and cleared only by the complete event of drinkDown, so leaving
     * waits for a whole sip.
     */
    private var isDrinking = false
    private var chairCheckTimer = -1L
    private var standTimer = -1L
    private var stateCheckTimer = -1L
    /**
     * Set by either leave timer; the walk away starts only once isDrinking is false.
     */
    private var finished = false
    private lateinit var sitArmature: Armature
    private var drinkUpTimer = -1L
    private var drinkDownTimer = -1L

    private val chairStateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateStandState()
        }
    }

    private val contextListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            val d = (e as DeltaEvent).delta as UpdateDelta
            // Only full updates and view changes recheck the open state; other deltas leave the
            // leave timer alone.
            if (d.fullUpdate || d.viewChanged) {
                updateStandState()
            }
        }
    }

    private val animationListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            val e2 = e as AnimationEvent
            if (this@ManCafeSitScript.isDrinking && e2.animationName == "drinkDown") {
                this@ManCafeSitScript.isDrinking = false
            }
        }
    }

    /**
     * Needs at least two occupied chairs at the table; this man counts among them because onStart
     * set him as occupant.
     */
    private fun canDrink(): Boolean {
        val table = this.chair?.table
        return table != null && table.countOccupied() >= 2 && !this.isDrinking
    }

    private fun startDrinkDown() {
        val animation = this.man.body.controller.animation
        animation.setSpeed(1.0f)
        animation.playAnimation("drinkDown", 1)
        scheduleDrinkUp()
    }

    /**
     * When a sip is already under way, only the next drinkUp is rescheduled.
     */
    private fun startDrinkUp() {
        if (this.isDrinking) {
            scheduleDrinkUp()
            return
        }
        this.isDrinking = true
        val animation = this.man.body.controller.animation
        animation.setSpeed(1.0f)
        animation.playAnimation("drinkUp", 1)
        scheduleDrinkDown()
    }

    /**
     * Does nothing without a chair; otherwise hands the man a route script from the chair to a
     * location that the street's controller picks.
     */
    private fun startWalkOver() {
        val chair = this.chair ?: return
        val destination = this.man.street.menController.findLocation(this.man, chair)
        val route = this.man.street.menController.buildRoute(chair, destination)
        this.man.runScript(ManRouteScript(this.man, route))
    }

    private fun scheduleDrinkDown() {
        this.drinkDownTimer = RandomUtils.randomFloatInRange(drinkDownDelayRange).toLong()
    }

    private fun scheduleDrinkUp() {
        this.drinkUpTimer = RandomUtils.randomFloatInRange(drinkUpDelayRange).toLong()
    }

    private fun scheduleChairCheck() {
        this.chairCheckTimer = RandomUtils.randomFloatInRange(chairCheckDelayRange).toLong()
    }

    /**
     * Runs on each chair check; when a companion is present it prompts every other man at the
     * table through runOnce and starts drinking.
     */
    private fun checkChairCompanion() {
        if (!canDrink()) {
            return
        }
        val chair = this.chair ?: throw IllegalStateException("Required value was null.")
        val table = chair.table ?: return
        table.releaseChairsExcept(this.man)
        startDrinkUp()
    }

    private fun updateStandState() {
        val chair = this.chair ?: return
        val cafe = chair.cafe
        if (cafe == null) {
            throw IllegalStateException("Required value was null.")
        }
        // A leave timer runs only while the cafe is closed or the weather is bad
        val isOpen = cafe.isActive && cafe.isWeatherClear
        // Returns when the timer already fits the state: open with no timer, or closed with one
        // running. Example: the cafe closes while the timer is -1, so a 2 to 10 second timer is
        // drawn; if the cafe reopens before it runs out, the timer is cleared.
        if (isOpen == (stateCheckTimer == -1L)) {
            return
        }
        if (isOpen) {
            this.stateCheckTimer = -1L
            return
        }
        val delay = RandomUtils.randomFloatInRange(stateCheckDelayRange)
        this.stateCheckTimer = delay.toLong()
    }

    /**
     * Same guard as the chair check, but without prompting the others at the table.
     */
    fun tryDrinkUp() {
        if (!canDrink()) {
            return
        }
        startDrinkUp()
    }

    /**
     * Any input event sends the man away at once, without waiting for a drink to end.
     */
    override fun onEvent2(e: InputEvent) {
        startWalkOver()
    }

    override fun onStart() {
        // Setting the occupant first makes this man count in countOccupied and pickChair from the
        // start.
        this.chair?.occupant = this.man
        this.man.canTap = false
        val armature = this.man.skeleton.selectArmature("Sit")
        if (armature == null) {
            throw IllegalStateException("Required value was null.")
        }
        this.sitArmature = armature
        armature.animation.play("drinkUp")
        // This listener is the only thing that clears isDrinking, so it must be attached before
        // any drinkDown can complete.
        armature.addEventListener("complete", this.animationListener)
        this.man.skeleton.setPlaying(true)
        val ls = this.man.street
        if (!ls.containsMan(this.man)) {
            ls.addActor(this.man)
        }
        val chair = this.chair
        if (chair != null) {
            val cafe = chair.cafe
            if (cafe == null) {
                throw IllegalStateException("Required value was null.")
            }
            val delayMs = RandomUtils.randomFloatInRange(cafe.delayRange)
            this.standTimer = delayMs.toLong()
        }
        val context = this.man.context
        context.deltaSignal.addListenerNow(this.contextListener)
        // With a null chair, no stay timer and no cafe listener are set up, so neither leave timer
        // can start.
        if (chair != null) {
            val cafe = chair.cafe
            if (cafe == null) {
                throw IllegalStateException("Required value was null.")
            }
            cafe.invalidation.addListenerNow(this.chairStateListener)
        }
        this.man.skeleton.controller.animation.reset()
        scheduleDrinkUp()
        scheduleChairCheck()
    }

    /**
     * Frees the chair and removes the listeners that onStart attached; it needs onStart to have
     * run, because reading the unset lateinit sitArmature throws.
     */
    override fun onExit() {
        this.chair?.occupant = null
        this.sitArmature.removeEventListener("complete", this.animationListener)
        val chair = this.chair
        if (chair != null) {
            val cafe = chair.cafe
            if (cafe == null) {
                throw IllegalStateException("Required value was null.")
            }
            cafe.invalidation.unsubscribe(this.chairStateListener)
        }
        val context = this.man.context
        context.deltaSignal.unsubscribe(this.contextListener)
    }

    override fun onUpdate(dt: Long) {
        // This timer calls startDrinkUp directly, without the canDrink guard that the other entry
        // points use.
        if (this.drinkUpTimer != -1L) {
            this.drinkUpTimer -= dt
            if (this.drinkUpTimer < 0) {
                this.drinkUpTimer = -1L
                startDrinkUp()
            }
        }
        if (this.drinkDownTimer != -1L) {
            this.drinkDownTimer -= dt
            if (this.drinkDownTimer < 0) {
                this.drinkDownTimer = -1L
                startDrinkDown()
            }
        }
        if (this.chairCheckTimer != -1L) {
            this.chairCheckTimer -= dt
            if (this.chairCheckTimer < 0) {
                // The chair check is rescheduled every time, whether or not a companion was found.
                this.chairCheckTimer = -1L
                checkChairCompanion()
                scheduleChairCheck()
            }
        }
        if (this.standTimer != -1L) {
            this.standTimer -= dt
            if (this.standTimer < 0) {
                this.standTimer = -1L
                this.finished = true
            }
        }
        if (this.stateCheckTimer != -1L) {
            this.stateCheckTimer -= dt
            if (this.stateCheckTimer < 0) {
                this.stateCheckTimer = -1L
                this.finished = true
            }
        }
        // Checked on every update, so a leave that waits on a drink starts on the first update
        // after drinkDown completes.
        if (this.finished && !this.isDrinking) {
            startWalkOver()
        }
    }
}

/** The street scene the man walks in. */
private val Man.street: app.galvira.WelriVex
    get() = welriVex

/** The man's skeleton: his body, which shows his armatures. */
private val Man.skeleton: app.creature3.CreatureBody
    get() = body

/** The armature the skeleton shows now, whose animation plays. */
private val app.skeleton.ArmatureProvider.controller: Armature
    get() = getArmature()

/** Whether the shown armature plays. */
private fun app.skeleton.ArmatureProvider.setPlaying(value: Boolean) = setActive(value)

/** The route a man walks from [start] to [finish] through the streets, as the controller's men take. */
private fun app.galvira.MenController.buildRoute(
    start: app.galvira.StreetLocation,
    finish: app.galvira.StreetLocation
): ArrayList<app.galvira.StreetLocation> = router.findRoute(start, finish)
