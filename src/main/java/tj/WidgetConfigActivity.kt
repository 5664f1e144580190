/*
 * Base activity for configuring an app widget of one provider id. onInitHost reads the widget id
 * from the launching intent and finishes at once when it is missing. Otherwise it builds a
 * WidgetConfigurationScreen and passes it the intent's new-widget flag, the id, the current
 * configuration state and the provider id before initialising its views. Item moves, activity and
 * permission results and onStop are forwarded to that screen, but only once isReady() reports
 * true.
 */
package tj

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.Menu
import android.view.View
import app.activity.FragmentHostActivity
import resources.ItemListener
import app.analytics.Logger.ErrorLogger
import app.host.Host
import app.analytics.Logger
import yo.app.R
import yo.widget.WidgetConfigurationScreen

abstract class WidgetConfigActivity(private val widgetProviderId: Int) : FragmentHostActivity(Host.geoLocationProvider),
    ItemListener {
    private lateinit var configController: WidgetConfigurationScreen

    private fun handleIntent(intent: Intent) {
        setIntent(intent)
        Logger.log("WidgetConfigurationActivity.onNewIntent()")
    }

    /**
     * Handed to the screen only in onInitHost, so setConfigurationState reaches the screen only
     * when it is called before that; a later call just replaces this field.
     */
    private var configurationState = EventStream()

    override fun onInitHost(savedInstanceState: Bundle?) {
        if (Logger.debugEnabled) {
            Logger.log("WidgetConfigurationActivity.onCreate()")
        }
        var id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Without a valid widget id no layout or screen is created, so configController stays
            // uninitialised.
            finish()
            return
        }
        setContentView(R.layout.widget_configuration_layout)
        handleIntent(intent)
        configController = WidgetConfigurationScreen(this)
        val newWidget = intent.getBooleanExtra("extra_new_widget", true)
        configController.setExistingWidget(newWidget)
        configController.setAppWidgetId(id)
        configController.setConfigurationState(configurationState)
        configController.setWidgetType(widgetProviderId)
        configController.initViews()
    }

    override fun onBeforeDestroy() {
        if (Logger.debugEnabled) {
            Logger.log("WidgetConfigurationActivity.onDestroy()")
        }
        // Needed because onInitHost can finish early without assigning configController.
        if (this::configController.isInitialized) {
            configController.onDestroy()
        }
    }

    override fun onItemSelected(position: Int) {
    }

    /**
     * Treated as a colour choice: index and recipient go unchanged to onColorSelected.
     */
    override fun onItemMoved(index: Int, recipient: Int) {
        configController.onColorSelected(index, recipient)
    }

    fun setConfigurationState(state: EventStream) {
        configurationState = state
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.log("onActivityResult, requestCode=$requestCode")
        // When the host is not ready, the result is dropped and super is not called either.
        if (!isReady()) {
            return
        }
        configController.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(parent, name, context, attrs)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, grantResults: IntArray) {
        Logger.log(
            "WidgetConfigurationActivity.onRequestPermissionsResult():" +
                "rc=" + code + ", permissions=" + permissions.joinToString(",") + ", results=" + grantResults.joinToString(","))
        // Same readiness check as onActivityResult, but here the early return is also logged as an
        // exception.
        if (!isReady()) {
            ErrorLogger.logException(RuntimeException("Receiving permission result but the Host is NOT initialized yet"))
            return
        }
        configController.onRequestPermissionsResult(code, permissions, grantResults)
        super.onRequestPermissionsResult(code, permissions, grantResults)
    }

    override fun onStop() {
        if (!isReady()) {
            ErrorLogger.logException(RuntimeException("Stopping the activity while the Host is NOT initialized yet"))
            // The platform requires super.onStop() even when returning early.
            super.onStop()
            return
        }
        // The screen's onPause runs whenever the activity stops, before super.onStop().
        configController.onPause()
        super.onStop()
    }

    companion object
}
