/*
 * Builds intents that address screens by action string rather than by class, so any activity
 * registered for that action can handle them.
 */
package app.platform

import android.content.Context
import android.content.Intent
import app.res.BoolRes

object IntentFactory {

    @JvmStatic
    fun fullVersionOfferIntent(context: Context, pageIndex: Int, saleMode: Boolean, reminder: Boolean): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER")
        // A boolean resource chooses the category, letting separate handlers serve large and
        // normal screens.
        val largePhone = context.resources.getBoolean(BoolRes.large_screen)
        if (largePhone) {
            intent.addCategory("yo.lib.mp.ui.category.LARGE_SCREEN")
        }
        else {
            intent.addCategory("yo.lib.mp.ui.category.NORMAL_SCREEN")
        }
        intent.putExtra("pageIndex", pageIndex)
        intent.putExtra("saleMode", saleMode)
        intent.putExtra("reminder", reminder)
        return intent
    }

    @JvmStatic
    fun pickLandscapeIntent(resolvedLandscapeId: String): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE")
        intent.putExtra("resolvedLocationId", resolvedLandscapeId)
        // Marks the picker as opened for selection.
        intent.putExtra("extra_landscape_selection_mode", true)
        return intent
    }
}
