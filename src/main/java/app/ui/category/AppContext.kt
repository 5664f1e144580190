package app.ui.category

import android.view.View
import items.RadarLayer

/**
 * What the "create landscape from your photo" card reports to its list: taps on its action, its
 * secondary action and the card itself; and the card's tip, shown over the badge view while the
 * list's tip state is enabled (as TutorialShowcase.showCreateLandscapeTip does) and hidden otherwise.
 */
internal interface AppContext {
    fun onActionClick()

    fun onSecondaryActionClick()

    fun onCardClick()

    /**
     * The tip state; null when the list has none.
     */
    fun getState(): RadarLayer?

    fun showHint(anchor: View)

    fun hideHint()
}
