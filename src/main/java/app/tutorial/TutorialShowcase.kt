/*
 * Builds a MaterialShowcaseView around a target view, with a localized tip text and the app's
 * accent color. Its listener is wired so that the caller's onDismiss callback runs from the
 * listener's b callback.
 */
package app.tutorial

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import app.locale.LocaleManager
import app.res.AppResources
import app.util.DimenUtils2
import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

object TutorialShowcase {
    @JvmStatic
    fun showCreateLandscapeTip(activity: Activity, target: View, onDismiss: () -> Unit): MaterialShowcaseView {
        val color = ContextCompat.getColor(activity, AppResources.accentColorId)
        val tutorialView = MaterialShowcaseView.Builder(activity)
            .g(target)
            .i(LocaleManager.getString("Create landscape from your photo"))
            .e(color)
            .h(true)
            .c(true)
            .b(true)
            .f(DimenUtils2.dpToPx(activity, 48) / 2)
            .d(object : IShowcaseListener {
                override fun a(view: MaterialShowcaseView) {
                }

                // Only this callback forwards to onDismiss; the other listener callback is left
                // empty.
                override fun b(view: MaterialShowcaseView) {
                    onDismiss()
                }
            })
            .a()
        return tutorialView
    }
}
