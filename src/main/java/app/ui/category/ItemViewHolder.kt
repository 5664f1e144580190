/*
 * Binds one landscape tile of a category grid. The thumbnail, corner icons, title, badges and size
 * footer are switched on and off from the item's flags. Each bind first resets the optional views,
 * because holders are recycled. Then it applies the lock or premium rules and the title rules in
 * turn. Clicks and long clicks go back to the listener with the holder's current position.
 */
package app.ui.category

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.res.DrawableIds
import app.res.ViewIds
import app.ui2.ModelItemHolder
import com.squareup.picasso.Picasso
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import device.DeviceInfo
import res.DimenRes
import runtime.Clock
import views.setVisible

class ItemViewHolder(itemView: View, private val model: ItemListener) : ModelItemHolder(itemView) {
    private val titleContainer: View = itemView.findViewById(ViewIds.titleContainer)
    private val title: TextView = titleContainer.findViewById(ViewIds.text)
    private val leftIcon: ImageView = titleContainer.findViewById(ViewIds.leftIcon)
    private val thumbnail: ImageView = itemView.findViewById(ViewIds.thumbnail)
    private val photo: ImageView = itemView.findViewById(ViewIds.photo)
    private val rightIcon: ImageView = itemView.findViewById(ViewIds.rightIcon)
    private val badge: ImageView = itemView.findViewById(ViewIds.badge)
    private val overlay: ImageView = itemView.findViewById(ViewIds.overlay)
    private val badgeContainer: ViewGroup = itemView.findViewById(ViewIds.badgeContainer)
    private val premiumBadge: View = itemView.findViewById(ViewIds.premiumBadge)
    private val lockBadge: View = itemView.findViewById(ViewIds.lockBadge)
    private val footer: View = itemView.findViewById(ViewIds.footer)
    private val properties: View = itemView.findViewById(ViewIds.properties)
    private val sizeLabel: TextView = footer.findViewById(ViewIds.text)

    /**
     * Drawable shown in rightIcon for locked items; if it is never set, locked items get an empty
     * right icon.
     */
    private var placeholder: Drawable? = null

    fun setPlaceholder(placeholder: Drawable?) {
        this.placeholder = placeholder
    }

    override fun bindModel(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeViewItem) {
        model.onItemBind(item)
        properties.setVisible(item.isSelected)
        val thumbnailOnline = categoryViewItem.showThumbnails
        val thumbUrl = item.thumbnailUrl
        // A remote thumbnail is requested only when the category allows thumbnails and the URL is
        // non-empty; otherwise the photo view gets the landscape placeholder.
        val hasThumbnail = thumbnailOnline && !TextUtils.isEmpty(thumbUrl)

        if (hasThumbnail) {
            model.loadThumbnail(position, item, photo)
        }
        else {
            // a missing file makes Picasso show the placeholder
            Picasso.get().load("file:///sdcard/nofileatall.jpg").placeholder(DrawableIds.landscapePlaceholder).into(photo)
        }

        // Recycled holders keep the previous item's visibility, so every optional marker is hidden
        // before the rules below turn some back on.
        thumbnail.setVisible(false)
        leftIcon.setVisible(false)
        rightIcon.setVisible(false)
        badge.setVisible(false)
        overlay.setVisible(false)

        // For lockable items: new and locked shows the right icon with the placeholder plus the
        // badge; new and unlocked shows only the overlay; not new and locked shows only the right
        // icon.
        if (item.isLockable) {
            val isNew = item.isNew
            val isUnlocked = item.unlocked
            rightIcon.visibility = if (isUnlocked) View.GONE else View.VISIBLE
            if (!isUnlocked) {
                rightIcon.setImageDrawable(placeholder)
            }
            badge.setVisible(isNew && !isUnlocked)
            overlay.setVisible(isNew && isUnlocked)
        }
        else {
            // For other items: new and not premium shows the overlay, premium and not new shows
            // the right icon, new and premium shows the badge, and neither shows nothing.
            val isNew = item.isNew
            val isPremium = item.isPremium
            overlay.setVisible(isNew && !isPremium)
            rightIcon.setVisible(!isNew && isPremium)
            badge.setVisible(isNew && isPremium)
        }

        val showTitle = item.showTitle && !item.isPremium
        titleContainer.setVisible(showTitle)

        if (showTitle && !item.isPremium) {
            val titleText = item.title
            title.visibility = if (TextUtils.isEmpty(item.title)) View.GONE else View.VISIBLE
            title.text = titleText

            val pad = itemView.context.resources.getDimensionPixelSize(DimenRes.titlePadding)
            val hasLeftIcon = item.isDownloaded
            // A downloaded item shows the left icon and drops the title's left padding to 0;
            // otherwise the left padding is titlePadding.
            val left = if (hasLeftIcon) 0 else pad

            leftIcon.setVisible(hasLeftIcon)

            title.setPadding(left, title.paddingTop, title.paddingRight, title.paddingBottom)
        }
        else {
            // Without a title, a downloaded item hides the overlay, badge and right icon that were
            // set above and shows the thumbnail marker instead.
            if (item.isDownloaded) {
                overlay.setVisible(false)
                badge.setVisible(false)
                rightIcon.setVisible(false)
                thumbnail.setVisible(item.isDownloaded)
            }
        }

        // Listeners from the previous bind are cleared; the focus listener is not set again below.
        itemView.setOnLongClickListener(null)
        itemView.setOnFocusChangeListener(null)
        itemView.setOnClickListener(null)
        itemView.isSelected = item.isSelected
        // On TV a selected tile also takes focus, so D-pad navigation starts from it.
        if (DeviceInfo.isTv() && item.isSelected) {
            itemView.isSelected = true
            itemView.requestFocus()
        }

        itemView.isActivated = item.isLoadingManifest
        // layoutPosition is read when the click happens, not at bind time, so the listener reports
        // the tile's current position even if it has moved since binding.
        itemView.setOnLongClickListener { model.onItemLongClick(layoutPosition, item) }
        itemView.setOnClickListener { model.onItemClick(layoutPosition, item) }
        photo.clipToOutline = true

        // The container is shown if either badge is; premiumBadge follows hasNightView and
        // lockBadge follows hasThumbnail.
        val hasBadge = item.hasNightView || item.hasThumbnail
        badgeContainer.setVisible(hasBadge)
        premiumBadge.setVisible(item.hasNightView)
        lockBadge.setVisible(item.hasThumbnail)

        // The footer appears only when downloads is non-null, and the label then shows that value
        // formatted by Clock.format as a Long.
        footer.setVisible(item.downloads != null)

        (item.downloads)?.let {
            sizeLabel.text = Clock.format(it.toLong())

            return
        }
    }
}
