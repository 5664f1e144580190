package app.cafe

import app.creature.MoveToGateScript
import app.creature.Man
import app.creature.ManScriptBase
import app.galvira.Street
import rs.core.event.ObjectEventListener
import rs.core.severe
import script.Script

class ManCafeEntranceScript (
  man: Man,
  private val chair: CafeChairLocation,
  private val mode: Int
) : ManScriptBase(man) {
    private var step = 0
    private lateinit var walkScript: Script
    /**
     * -1 means no pending delay; update counts it down and starts the next walk when it drops
     * below zero.
     */
    private var delayMs = -1L

    private fun onWalkFinish(e: Script.ScriptEvent) {
        val script = this.walkScript
        script.finishEvent.unsubscribe(this.walkListener)
        // A finished script's walk event is ignored so nothing runs after finish.
        if (script.isFinished) {
            return
        }
        // Mode 3 reached the seat: the man faces the chair's direction, and after 500 ms
        // startWalkToChair snaps him onto the seat's screen position.
        if (this.mode == 3) {
            this.step = 2
            this.delayMs = 500L
            val skeleton = this.man.skeleton
            skeleton.selectArmature("Profile")
            val armature = skeleton.currentArmature
            if (armature == null) throw IllegalStateException("Required value was null.")
            val animation = armature.animation
            skeleton.reset()
            animation.play("walk")
            this.man.setDirection(this.chair.direction)
            return
        }

        if (!this.chair.isActive) {
            severe("ManCafeEntranceScript.onWalkFinish(), the chair is NOT busy")
        }
        // Mode 4 has left the cafe, so the chair is freed and the man is outside and tappable
        // again.
        this.chair.isActive = false
        this.man.setInside(false)
        this.man.canTap = true
        finish()
    }

    private val walkListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            this@ManCafeEntranceScript.onWalkFinish((e as Script.ScriptEvent))
        }
    }

    private fun startWalkToChair() {
        if (this.mode == 3) {
            this.man.setScreenX(this.chair.screenX)
            this.man.setScreenY(this.chair.screenY)
            finish()
            return
        }

        this.man.setDirection(4)
        this.step = 1
        val script = MoveToGateScript(this.man)
        this.walkScript = script
        script.direct = true
        script.setTargetX(this.chair.positionX)
        // Walks out to the street's end depth at the chair's x.
        script.setTargetZ((this.chair.road as Street).endZ)
        script.finishEvent.addListenerNow(this.walkListener)
        runSubScript(script)
    }

    override fun onStart() {
        // Mode 3 walks in to the chair, mode 4 starts at the chair and walks out
        when (this.mode) {
            3 -> {
                if (this.chair.isActive) {
                    severe("ManCafeEntranceScript.doStart(), the chair is busy")
                }
                // The chair is claimed before walking so no other man picks it on the way.
                this.chair.isActive = true
                this.man.setInside(true)
                this.man.target = this.chair
                // Mode value 3 doubles as the facing direction.
                this.man.setDirection(this.mode)
                val script = MoveToGateScript(this.man)
                script.direct = true
                script.setTargetX(this.chair.positionX)
                script.setTargetZ(this.chair.positionZ)
                this.step = 1
                this.walkScript = script
                script.finishEvent.addListenerNow(this.walkListener)
                runSubScript(script)
                return
            }

            4 -> {
                this.man.worldX = this.chair.positionX
                this.man.worldY = 0f
                this.man.worldZ = this.chair.positionZ
                val skeleton = this.man.skeleton
                skeleton.selectArmature("Profile")
                val armature = skeleton.currentArmature
                if (armature == null) throw IllegalStateException("Required value was null.")
                armature.animation.play("default")
                this.step = 2
                // The man waits 500 ms at the seat before he starts walking out.
                this.delayMs = 500L
                return
            }

            else -> {
                severe("Unexpected man direction")
            }
        }
    }

    override fun onUpdate(dt: Long) {
        if (this.delayMs != -1L) {
            this.delayMs -= dt
            if (this.delayMs < 0) {
                this.delayMs = -1L
                startWalkToChair()
            }
        }
    }

    override fun onExit() {
        if (isFinished) {
            return
        }
        // A mode 3 script that exits before finishing still seats the man.
        if (this.mode == 3) {
            this.man.runScript(ManCafeSitScript(this.man, this.chair))
        }
    }
}

/** The man's skeleton: his body, which shows his armatures. */
private val Man.skeleton: app.creature3.CreatureBody
    get() = body

/** The armature the skeleton shows now, or null before one is selected. */
private val app.skeleton.ArmatureProvider.currentArmature: app.skeleton.Armature?
    get() = getArmatureOrNull()

/** Starts the shown armature's animation over. */
private fun app.skeleton.ArmatureProvider.reset() = restartAnimation()

/** A direct walk stops the man exactly at the target depth on every update, not at a walk loop's end. */
private var MoveToGateScript.direct: Boolean
    get() = clampOnUpdate
    set(value) {
        clampOnUpdate = value
    }

/**
 * The script was cut short (cancelled) rather than run to its end. Read so in both places: a
 * cancelled walk does not go on to the seat or the street, and only an entrance that ran to its end
 * (or was never cancelled) seats the man; the entrance is this man's main script, so nothing else
 * would seat him after a completed walk in.
 */
private val Script.isFinished: Boolean
    get() = isCancelled
