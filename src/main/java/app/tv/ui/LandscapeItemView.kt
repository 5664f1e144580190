/*
 * A leanback card for one landscape entry: an image, a bottom strip holding a title or a download
 * count, and a badge area for the premium, downloaded or selected state. bind() sets each part's
 * visibility from the item's flags and records in hasBottomSection whether the strip has anything
 * to show. setActivated later shows that strip only while the card is activated. Child views are
 * not cached: every getter calls findViewById on the layout inflated in init.
 */
package app.tv.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.BaseCardView
import app.landscape.organizer.LandscapeCardPosition
import runtime.Clock
import ui.ViewUtils
import yo.app.R

class LandscapeItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : BaseCardView(context, attrs, defStyle) {
    /**
     * Recomputed by each bind from whether the bound item has a title or downloads.
     */
    var hasBottomSection = false

    private val bottomContainer: ViewGroup
        get() = findViewById<ViewGroup>(R.id.bottom_container)

    private val titleContainer: LinearLayout
        get() = bottomContainer.findViewById<LinearLayout>(R.id.title_container)

    private val downloadsContainer: ViewGroup
        get() = bottomContainer.findViewById<ViewGroup>(R.id.downloads_container)

    private val lockedContainer: ViewGroup
        get() = findViewById<ViewGroup>(R.id.locked_container)

    private val nightContainer: ViewGroup
        get() = findViewById<ViewGroup>(R.id.night_container)

    /**
     * title and downloadsCount share the id text, so each is looked up inside its own container to
     * get the right view.
     */
    private val title: TextView
        get() = titleContainer.findViewById<TextView>(R.id.text)

    private val downloadsCount: TextView
        get() = downloadsContainer.findViewById<TextView>(R.id.text)

    private val lockedIcon: View
        get() = lockedContainer.findViewById(R.id.iv_locked)

    private val selectedIcon: View
        get() = lockedContainer.findViewById(R.id.selected)

    private val trialIcon: View
        get() = lockedContainer.findViewById(R.id.trial)

    /**
     * The root image below also uses the id image, so this lookup is limited to titleContainer.
     */
    private val titleImage: ImageView
        get() = titleContainer.findViewById<ImageView>(R.id.image)

    val image: ImageView
        get() = findViewById<ImageView>(R.id.image)

    fun bind(item: LandscapeCardPosition) {
        val landscape = item.landscape
        hasBottomSection = landscape.showTitle
        hasBottomSection = hasBottomSection or (landscape.downloads != null)
        // When showTitle is false the title text is left untouched, so a reused card keeps the
        // text from its previous bind.
        if (landscape.showTitle) {
            title.text = landscape.title
        }
        ViewUtils.setVisible(titleImage, landscape.isDownloaded)

        val isItemSelected = landscape.isSelected

        // The badge area appears for any of premium, downloaded or selected. The checks further
        // down pick which single icon it shows.
        val isLockedContainerVisible = landscape.isPremium or landscape.isDownloaded or isItemSelected
        ViewUtils.setVisible(lockedContainer, isLockedContainerVisible)

        ViewUtils.setVisible(lockedIcon, landscape.isPremium)

        ViewUtils.setVisible(selectedIcon, false)

        // A downloaded premium item shows the trial icon instead of the lock.
        ViewUtils.setVisible(trialIcon, landscape.isDownloaded)
        if (landscape.isDownloaded) {
            ViewUtils.setVisible(lockedIcon, false)
        }

        ViewUtils.setVisible(downloadsContainer, landscape.downloads != null)
        // The title is visible by default and is hidden whenever a download count exists. The
        // count then fills the strip, formatted by Clock.format.
        ViewUtils.setVisible(title, true)
        landscape.downloads?.let {
            ViewUtils.setVisible(title, false)
            downloadsCount.text = Clock.format(it.toLong())
        }
        ViewUtils.setVisible(nightContainer, landscape.hasNightView)

        // Selection is applied last and overrides the earlier choices: the badge area shows only
        // the selected icon.
        if (isItemSelected) {
            ViewUtils.setVisible(lockedContainer, true)
            ViewUtils.setVisible(lockedIcon, false)
            ViewUtils.setVisible(selectedIcon, true)
            ViewUtils.setVisible(trialIcon, false)
        }
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        // bind() never touches bottomContainer, so a change to hasBottomSection shows up only on
        // the next setActivated call.
        ViewUtils.setVisible(bottomContainer, this.hasBottomSection && activated)
    }

    init {
        // Inflates into this card itself, which is what lets the getters above find their
        // children.
        LayoutInflater.from(context).inflate(R.layout.tv_landscape_organizer_landscape_item, this)
        setFocusableInTouchMode(true)
    }
}
