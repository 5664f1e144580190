/*
 * Shows a one-off welcome dialog for the egg hunt and logs a welcome event. The guide finishes as
 * soon as the dialog shows, and the hunt's welcome flag is set only when the dialog is confirmed
 * in its completed state.
 */
package app.guide

import app.analytics.Analytics2
import app.locale.LocaleManager

class EasterEggTutorial(host: GuideController): TimedGuide(host) {
    override fun onLaunch() {
        Analytics2.logEvent("pelsaLix", hashMapOf("action" to "welcome"))
        val p = host.window.nativeUi.getModel()
        p.setSubtitle(LocaleManager.getString("Easter egg hunt"))
        p.setPrimaryButton(LocaleManager.formatString("Try to find {0} eggs we have hidden in YoWindow", "16") )
        p.okButtonText = LocaleManager.getString("Start")
        p.source = "egg_hunt_welcome"
        // The guide's own lifecycle ends here, while the dialog stays up. The confirm callback
        // below still runs later, because it belongs to the dialog model.
        p.setOnShow {
            this.finish()
        }
        p.setOnConfirm {
            if (p.isCompleted) {
                host.window.glView.screen.landscapeController.pelsaLix.isWelcomeSeen = true
            }
        }

        p.present()
    }
}
