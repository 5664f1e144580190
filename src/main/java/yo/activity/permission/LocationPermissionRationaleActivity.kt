/*
 * Explains why location access is asked for, in a screen that shows a localized title and subtitle
 * for the permission group passed in the launching intent. Only the location group has text; for
 * any other group both lines are left empty and hidden. If the intent carries no group name, the
 * layout is shown with its own default text.
 */
package yo.activity.permission

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.activity.FragmentHostActivity
import ids.ViewIds
import app.locale.LocaleManager
import ui.ViewUtils
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The base host is given the model's asynchronous access; onInitHost builds the screen.
 */
class LocationPermissionRationaleActivity : FragmentHostActivity(YoModel.buildAsyncAccess()) {

    private val titleView: TextView
        get() = findViewById(R.id.text1)
    private val subtitleView: TextView
        get() = findViewById(R.id.text2)

    private fun showRationale(permissionName: String) {
        var title: String? = null
        var subtitle: String? = null
        // Any other group name leaves title and subtitle null, which hides both views below.
        if (permissionName == "android.permission-group.LOCATION") {
            title = LocaleManager.getString("Get accurate weather forecast right for your location.")
            subtitle = LocaleManager.getString("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        }

        titleView.text = title
        subtitleView.text = subtitle
        ViewUtils.setVisible(titleView, !title.isNullOrEmpty())
        ViewUtils.setVisible(subtitleView, !subtitle.isNullOrEmpty())
    }

    override fun onInitHost(bundle: Bundle?) {
        setContentView(R.layout.location_permission_rationale_activity)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        // The toolbar's up arrow uses the same fallback path as back navigation.
        toolbar.setNavigationOnClickListener {
            onBackFallback()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = LocaleManager.getString("YoWindow")
        val permissionName = intent.getStringExtra("android.intent.extra.PERMISSION_GROUP_NAME")
        // Without a group name the rationale step is skipped, so both text views keep whatever the
        // layout defines.
        if (permissionName == null) return
        showRationale(permissionName)
    }
}
