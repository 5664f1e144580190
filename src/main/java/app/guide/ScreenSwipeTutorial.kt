/*
 * Runs the time-swipe tutorial as a timed guide and records its outcome in options and analytics.
 * When TimedGuide launches it, onLaunch requires a stage, logs a reminder event if reminderEnabled
 * is set and queues initTutorial. initTutorial passes that flag to the tutorial controller as live
 * mode, subscribes tutorialListener and starts the tutorial. The listener's event decides the
 * ending: an unfinished tutorial just finishes the guide, while a finished one is first marked
 * complete in GeneralOptions and saved.
 */
package app.guide

import runtime.Clock
import app.analytics.Analytics2
import rs.core.print
import rs.core.event.ObjectEventListener
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel

class ScreenSwipeTutorial(
    host: GuideController,
) : TimedGuide(host) {
    /**
     * Read at launch for analytics and live mode, and again when the tutorial ends, to gate the
     * counter and the completion event.
     */
    private var reminderEnabled: Boolean = false

    override fun onLaunch() {
        if (controller.pixiStage == null) {
            throw IllegalStateException("win.tutorialAtlasTask is null")
        }
        if (reminderEnabled) {
            Analytics2.logEvent("screen_swipe_reminder", null)
        }
        controller.glThreadController.remove { this.initTutorial() }
    }

    fun isReminderEnabled(): Boolean {
        return reminderEnabled
    }

    fun setReminderEnabled(reminderEnabled: Boolean) {
        this.reminderEnabled = reminderEnabled
    }

    override fun onFinish() {
        super.onFinish()
        Analytics2.logEvent("tutorial_complete", null)
    }

    override fun onStart() {
        super.onStart()
        Analytics2.logEvent("tutorial_begin", null)
    }

    private fun initTutorial() {
        if (this.isFinished) return
        val tutorial = controller.timeSwipeTutorialController
        tutorial.setLiveEnabled(isReminderEnabled())
        tutorial.dispatcher.add(tutorialListener)
        tutorial.start()
    }

    private val tutorialListener = object: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            val tutorial = controller.timeSwipeTutorialController
            print("onTimeSwipeTutorialFinish(), complete=" + tutorial.isFinished())
            Clock.mainThread().remove { countSwipe(tutorial) }
            if (!tutorial.isFinished()) {
                Clock.mainThread().remove { closeTutorial() }
                return
            }
            Clock.mainThread().remove { completeTutorial() }
        }

        private fun closeTutorial() {
            finish()
        }

        private fun countSwipe(tutorial: TutorialTimeSwipeController) {
            if (!isReminderEnabled()) return
            // Example: with reminders on, a tutorial left unfinished but with exitState 1 still
            // adds one to the counter, while the guide closes without being marked complete.
            if (tutorial.isFinished() || tutorial.exitState == 1) {
                GeneralOptions.screenSwipeGuideRemindCounter += 1
            }
        }

        private fun completeTutorial() {
            if (isReminderEnabled()) {
                Analytics2.logEvent("screen_swipe_reminder_complete", null)
            }
            GeneralOptions.isTutorialComplete = true
            YoModel.options.save()
            finish()
        }
    }

}
