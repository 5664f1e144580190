/*
 * Holds a category list row reported as view type 6; binding an item and dismissing both leave the
 * view unchanged.
 */
package app.ui.category

import android.view.View
import app.ui2.CategoryViewHolder
import ads.BannerController2
import app.organizer.CategoryViewItem

internal class BannerHolder(itemView: View, bannerController: BannerController2) : CategoryViewHolder(itemView) {
    fun onDismiss() {}
    
    override fun getViewType(): Int = 6

    override fun bindItem(position: Int, categoryViewItem: CategoryViewItem) {
    }
}
