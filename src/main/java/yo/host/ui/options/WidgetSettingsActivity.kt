/*
 * Hosts a widget configuration screen in preview mode inside the settings activity, and reloads an
 * item stream whenever that screen finishes. The screen is built and set up once in onInitHost,
 * and only then stored in the nullable field, so later callbacks reach it through null-safe calls.
 * Permission results and stops are forwarded to it. Every stop also commits pending widget
 * settings through a small wrapper over the host's controllers and widget infos.
 */
package yo.host.ui.options

import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import app.activity.FragmentHostActivity
import app.host.Host
import app.locale.LocaleManager
import tj.EventStream
import lookup.WidgetAvailability
import resources.ItemListener
import stream.ItemStream
import tj.WidgetHost
import yo.app.R
import yo.widget.WidgetConfigurationScreen
import yo.widget.WidgetController
import yo.widget.WidgetInfos
import app.location2.LocationInfo

class WidgetSettingsActivity : FragmentHostActivity(Host.activityHost), ItemListener {
    private lateinit var widgetSelectController: ItemStream
    private var widgetConfig: WidgetConfigurationScreen? = null

    override fun onInitHost(bundle: Bundle?) {
        setTitle(LocaleManager.getString("Widgets"))

        setContentView(R.layout.widget_settings_layout)

        val configSection = findViewById<ViewGroup>(R.id.config_section)
        LayoutInflater.from(this).inflate(R.layout.widget_configuration_layout, configSection, true)

        val widgetConfig = WidgetConfigurationScreen(this)
        widgetConfig.setPreviewMode(true)

        val appWidgetManager = AppWidgetManager.getInstance(this)
        // isRequestPinAppWidgetSupported exists only from API 26, so the version check keeps older
        // devices from calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (appWidgetManager.isRequestPinAppWidgetSupported) {
                widgetConfig.setExistingWidget(true)
            }
        }

        widgetConfig.setWidgetType(6)
        widgetConfig.setAppWidgetId(-100)
        // The runnable reads the lateinit widgetSelectController when it runs, so it relies on
        // onInitHost having reached its last line.
        widgetConfig.setFinishAction(Runnable { reloadWidgetSelection() })

        val configStateFlag = EventStream()
        // The flag is true when the availability check returns any non-null result for the host's
        // controllers.
        configStateFlag.value = WidgetAvailability.check(Host.shared.getWidgetManager().getControllers(), WidgetAvailabilityCheck()) != null
        widgetConfig.setConfigurationState(configStateFlag)
        widgetConfig.initViews()

        // The field is assigned only after initViews, so callbacks that arrive earlier see null
        // and skip the screen.
        this.widgetConfig = widgetConfig
        this.widgetSelectController = ItemStream(this)
    }

    override fun onBeforeDestroy() {
        widgetSelectController.dispose()
        // Clearing the field after onDestroy turns later forwarded callbacks into no-ops instead
        // of reaching a destroyed screen.
        val widgetConfig = widgetConfig
        if (widgetConfig != null) {
            widgetConfig.onDestroy()
            this.widgetConfig = null
        }
        super.onBeforeDestroy()
    }

    override fun onItemSelected(selectedItemIndex: Int) {
        // do nothing here
    }

    override fun onItemMoved(position: Int, id: Int) {
        widgetConfig?.also { widgetConfig ->
            widgetConfig.onColorSelected(position, id)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        widgetConfig?.also { widgetConfig ->
            widgetConfig.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onStop() {
        // The screen is paused before the commit, and the commit runs on every stop, not only on
        // destroy.
        widgetConfig?.also { it.onPause() }

        val widgetManager = Host.shared.getWidgetManager()
        widgetManager.commitChanges()

        super.onStop()
    }

    private fun reloadWidgetSelection() {
        widgetSelectController.reload()
    }

    /**
     * Reports a widget as ready once its location model returns a non-null LocationInfo. A null
     * target throws IllegalStateException, and a target that is not a WidgetController fails the
     * cast.
     */
    private class WidgetAvailabilityCheck : WidgetAvailability.Check() {

        override val isWidgetReady: Boolean
            get() = (checkNotNull(target) as WidgetController).locationHolder.model.getLocationInfo().state != 3
    }
}

/**
 * The widgets as the settings screen handles them: the host's controllers, and the shared widget
 * settings, whose pending change is announced when committed.
 */
private class WidgetManager(private val host: WidgetHost, private val infos: WidgetInfos) {
    /**
     * The list may hold null entries.
     */
    fun getControllers(): List<WidgetController?> = host.controllers

    fun commitChanges() {
        infos.notifyIfDirty()
    }
}

/**
 * A new wrapper is built on each call, which is harmless because it keeps no state beyond the two
 * references it wraps.
 */
private fun Host.getWidgetManager(): WidgetManager = WidgetManager(mainWidgetController, model.widgetInfos)

/**
 * The info's state as the widget check reads it: 3 while the location has no info yet, 2 once it
 * has (values with no source, chosen here).
 */
private val LocationInfo?.state: Int
    get() = if (this == null) 3 else 2
