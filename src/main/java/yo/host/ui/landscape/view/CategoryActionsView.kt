/*
 * Binds one category row's action buttons: a Restore button (the layout's find view) and an Add
 * button, each wired to the bound LocationCategory's onRestore or onAdd. The layout is inflated
 * once at construction, and bind then sets click handlers, localized labels and icons. Button and
 * divider visibility come from the CategoryViewItem's showRestore and showAdd flags. bind must run
 * before updateButtonVisibility, because item is lateinit. After rebuild the buttons are new
 * views, so bind has to run again to restore handlers and labels. Detaching from the window drops
 * the listener and callback references.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import category.LocationCategory
import com.google.android.material.button.MaterialButton
import pelbevik.IconResources
import app.locale.LocaleManager
import app.organizer.CategoryViewItem
import app.res.DrawableIds
import app.res.LayoutIds
import app.res.ViewIds
import ui.ViewUtils

class CategoryActionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    var listener: (() -> Unit)? = null

    private lateinit var item: CategoryViewItem
    private var callback: LocationCategory? = null
    private var position = 0

    init {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(LayoutIds.categoryActions, this, true)
        // Stays -1 until bind supplies a real position.
        position = -1
    }

    private fun handleRestoreClick(category: LocationCategory, view: View) {
        category.onRestore()
    }

    private fun handleAddClick(category: LocationCategory, view: View) {
        category.onAdd()
    }

    private fun inflateLayout() {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(LayoutIds.categoryActions, this, true)
    }

    val edit: MaterialButton
        get() = findViewById(ViewIds.edit)

    private val add: MaterialButton
        get() = findViewById(ViewIds.add)

    private fun getCategoryButtonsDivider(): View? {
        return findViewById(ViewIds.categoryButtonsDivider)
    }

    private fun getFind(): MaterialButton {
        return findViewById(ViewIds.find)
    }

    private fun updateButtonVisibility() {
        // Restore shown gives VISIBLE. Restore hidden with Add shown gives INVISIBLE, keeping its
        // space so Add does not shift. Both hidden gives GONE.
        getFind().visibility = if (item.showRestore) View.VISIBLE else if (item.showAdd) View.INVISIBLE else View.GONE
        ViewUtils.setVisible(add, item.showAdd)
    }

    fun bind(position: Int, item: CategoryViewItem, callback: LocationCategory) {
        this.position = position
        this.item = item
        this.callback = callback

        // Reset first because a reused view may still show the divider from an earlier bind; it is
        // turned back on only when both buttons show.
        getCategoryButtonsDivider()?.visibility = View.GONE
        updateButtonVisibility()

        // Restore
        getFind().setOnClickListener { handleRestoreClick(callback, it) }
        getFind().text = LocaleManager.getString("Restore") + "..."
        getFind().icon = ContextCompat.getDrawable(context, IconResources.restore)

        // Add
        add.setOnClickListener { handleAddClick(callback, it) }
        add.text = LocaleManager.getString("Add") + "..."
        add.icon = ContextCompat.getDrawable(context, DrawableIds.add)

        if (item.showAdd && item.showRestore) {
            getCategoryButtonsDivider()?.visibility = View.VISIBLE
        }
    }


    /**
     * Buttons are looked up by id on every access, so after re-inflation they resolve to the fresh
     * views, which carry no handlers or text until bind runs again.
     */
    fun rebuild() {
        removeAllViews()
        inflateLayout()
    }

    fun clearReferences() {
        listener = null
        callback = null
    }

    /**
     * References are cleared before the superclass runs, so a detached view holds no callback into
     * the category.
     */
    override fun onDetachedFromWindow() {
        clearReferences()
        super.onDetachedFromWindow()
    }
}
