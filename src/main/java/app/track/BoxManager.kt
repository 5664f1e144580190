/*
 * Batches box validation for one render stage. scheduleValidation() adds a box to a pending set
 * and resumes a job built around validateAllBoxes(). That job later drains the set by validating
 * each pending box's topmost box ancestor together with its box subtree. Both calls run only on
 * the stage's thread and throw otherwise. The set is detached before draining, so boxes scheduled
 * during a pass land in a fresh set.
 */
package app.track

import runtime.Clock
import debug.DebugFlags
import app.analytics.Logger
import rs.core.print
import rs.core.severe
import rs.core.thread.ThreadBoundJob
import rs.lib.mp.pixi.RenderStage

open class BoxManager(private val stage: RenderStage) {
    private var validationTask: ThreadBoundJob? = null
    private var pendingBoxes: HashSet<RsBox>? = null

    // Walks up while the parents are boxes and returns the topmost of them
    private fun findRootBox(box: RsBox): RsBox {
        var result = box
        var parent = box.parent
        while (parent != null) {
            if (parent !is RsBox) return result
            result = parent
            parent = parent.parent
        }
        return result
    }

    /**
     * The box is removed from the set before any check, so a box skipped here (disposed, or off
     * stage by either flag) is also dropped from this pass, and its box children are not visited.
     */
    private fun validateBox(set: HashSet<RsBox>, box: RsBox) {
        set.remove(box)
        val t = Clock.now()
        if (box.isDisposed) {
            return
        }
        if (!box.isOnStage2()) return
        if (!box.isOnStage) {
            return
        }
        box.validate()
        if (DebugFlags.timingEnabled) {
            val dt = Clock.now() - t
            if (dt > 0) {
                print("box.validate(), name=" + box + ' ' + dt)
            }
        }
        val size = box.children.size
        for (i in 0 until size) {
            val child = box.getChildAt(i)
            if (child is RsBox) {
                validateBox(set, box=child)
            }
        }
    }

    private fun validateAllBoxes() {
        if (!stage.threadController.isCurrentThread) {
            throw RuntimeException("Bad thread")
        }
        val set = pendingBoxes ?: return
        pendingBoxes = null
        val startCount = set.size
        // count limits the pass to 200 iterations, and dt is the number done so far. With
        // startCount 10, iterations from 41 on are logged as too many, a severe message goes out
        // at iteration 100, and at 200 the pass stops.
        var count = 200
        while (!set.isEmpty()) {
            val box = set.iterator().next()
            set.remove(box)
            // Starting from the root lets one call clear every pending box in the same box
            // subtree.
            val root = findRootBox(box)
            validateBox(set, root)
            count -= 1
            val dt = 200 - count
            if (dt > startCount + 30) {
                Logger.recordException(IllegalStateException("RsBoxManager.validateAllControls(), too many iterations, count=" + dt + ", startCount=" + startCount))
            }
            if (count == 100) {
                severe("looping")
            }
            if (count == 0) {
                Logger.recordException(IllegalStateException("RsBoxManager.validateAllBoxes(), infinite loop, after " + 200 + " attempts, terminated"))
                return
            }
        }
    }

    fun cancelValidation() {
        val t = this.validationTask ?: return
        t.flush()
        this.validationTask = null
    }

    fun scheduleValidation(box: RsBox) {
        if (!stage.threadController.isCurrentThread) {
            print("before the crash")
            Logger.warn("stage.renderer.name", stage.renderer.name)
            Logger.warn("currentThreadController", Clock.currentThreadController().toString())
            Logger.warn("mainThreadController", Clock.mainThreadController().toString())
            throw IllegalStateException("Thread mismatch")
        }
        var job = this.validationTask
        if (job == null) {
            job = ThreadBoundJob(::validateAllBoxes, "RsBoxManager.validateAllBoxes()")
            this.validationTask = job
        }
        var set = this.pendingBoxes
        if (set == null) {
            set = HashSet()
            pendingBoxes = set
        }
        // The HashSet keeps each box once, however often it is scheduled before the pass runs.
        set.add(box)
        job.resume()
    }
}
