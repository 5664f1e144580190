/*
 * Drives the widget theme settings screen: it looks up its views in the activity, fills the preset
 * theme and icon set items, and writes the chosen preset into the preview WidgetInfos.
 * setWidgetInfos and setPreviewWidgetInfos must be called before bind. bind must run before
 * anything that touches the color boxes, because those lateinit fields are set there. A click on a
 * theme item goes through setTheme to applyTheme, rebuilds both item lists and emits themeEvent. A
 * click on an icon item switches to the custom theme and emits iconSetEvent. On API 31 and up, a
 * radio group switches between the system theme and the last custom theme.
 */
package yo.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.FragmentActivity
import pelbevik.IconResources
import app.locale.LocaleManager
import app.util.ContextUtils
import app.util.DrawableUtils
import androidx.core.view.children
import ui.ViewUtils
import app.weather2.WeatherFormatter
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import rs.core.event.FunctionSignal
import yo.app.R
import yo.widget.view.ColorBoxTextView

class ThemeEditor
    (private val activity: FragmentActivity) {
    // Source of the initial theme and box colors read in bind; this class never writes to it.
    private lateinit var widgetInfos: WidgetInfos

    /**
     * Widget infos shown in the preview, theme presets are applied to it
     */
    private lateinit var previewWidgetInfos: WidgetInfos
    // Both color boxes are assigned only in bind, so setBackgroundColor, setTextColor and
    // applyTheme throw if they are called before it.
    private lateinit var backgroundColorBox: ColorBoxTextView
    private lateinit var textColorBox: ColorBoxTextView
    // Picks darkModeTextColor for the device sample in updateThemeItems; it is read only when the
    // items are rebuilt, so it must be set before bind to affect the first build.
    private var darkMode = false
    // Emitted with the new set name only when an icon item is clicked.
    private val iconSetEvent = FunctionSignal()
    // Emitted with the new theme from setTheme; an icon item click switches to custom through
    // applyTheme and does not emit it.
    val themeEvent = FunctionSignal()

    /**
     * The 'shape', 'color' or 'colorBright' icon set
     */
    private var iconSet = "shape"
    // Current selection, which applyTheme keeps equal to previewWidgetInfos.theme; bind first
    // loads it from widgetInfos.
    private var theme = WidgetInfos.Theme.THEME_DARK
    // Theme restored when the radio goes back from system to custom; onThemeChecked stores the
    // outgoing theme here before switching to THEME_DEVICE.
    private var customTheme = WidgetInfos.Theme.THEME_DARK
    private fun getThemeRadioGroup(): RadioGroup {
        return activity.findViewById<View>(R.id.theme) as RadioGroup
    }

    private fun updateRadioVisibility() {
        // The device container shows only for the system radio on API 31 and up, so older devices
        // always see the custom container.
        val isDevice = getThemeRadioGroup().checkedRadioButtonId == R.id.systemTheme && Build.VERSION.SDK_INT >= 31
        ViewUtils.setVisible(getDeviceThemeContainer(), isDevice)
        ViewUtils.setVisible(getCustomThemeContainer(), !isDevice)
    }

    private fun getSystemThemeRadio(): RadioButton {
        return activity.findViewById<View>(R.id.systemTheme) as RadioButton
    }

    private fun getCustomThemeRadio(): RadioButton {
        return activity.findViewById<View>(R.id.customTheme) as RadioButton
    }

    private fun getDeviceThemeContainer(): View {
        return activity.findViewById(R.id.device_theme_container)
    }

    private fun getCustomThemeContainer(): View {
        return activity.findViewById(R.id.custom_theme_container)
    }

    // Both color boxes pass their own view id, which pickColor uses both to choose the starting
    // color and as the dialog id.
    private fun onBackgroundClick(e: ThemeEditor, v: View) {
        pickColor(v.id)
    }

    private fun onTextColorClick(e: ThemeEditor, v: View) {
        pickColor(v.id)
    }

    // Example: with theme THEME_LIGHT, checking systemTheme stores THEME_LIGHT in customTheme and
    // applies THEME_DEVICE; checking customTheme later applies THEME_LIGHT again.
    private fun onThemeChecked(e: ThemeEditor, group: RadioGroup?, checkedId: Int) {
        if (checkedId == R.id.systemTheme) {
            customTheme = theme
            setTheme(WidgetInfos.Theme.THEME_DEVICE)
        } else {
            // load current custom theme
            setTheme(customTheme)
        }
        updateRadioVisibility()
    }

    private fun pickColor(id: Int) {
        val defaultColor: Int
        // Any id other than background_color, text_color included, starts from the preview text
        // color.
        if (id == R.id.background_color) {
            defaultColor = previewWidgetInfos.backgroundColor
        } else {
            defaultColor = previewWidgetInfos.textColor
        }
        ColorPickerDialog.newBuilder().setDialogType(0)
            .setAllowPresets(false)
            .setDialogId(id)
            .setColor(defaultColor or -0x1000000)
            .show(activity)
    }

    private fun setTheme(theme: WidgetInfos.Theme) {
        // When switching to custom, the icon set is seeded from the outgoing preset: dark gives
        // shape and light gives color, while any other previous theme keeps the current iconSet.
        // This must run before applyTheme, which overwrites this.theme.
        if (theme == WidgetInfos.Theme.THEME_CUSTOM) {
            if (this.theme == WidgetInfos.Theme.THEME_DARK) {
                setIconSet("shape")
            } else if (this.theme == WidgetInfos.Theme.THEME_LIGHT) {
                setIconSet("color")
            }
        }
        applyTheme(theme)
        // Both lists are rebuilt so their activated states follow the new theme.
        updateThemeItems()
        updateIconItems()
        themeEvent.emit(theme)
    }

    fun setIconSet(iconSet: String) {
        this.iconSet = iconSet
        updateIconItems()
    }

    private fun updateIconItems() {
        // Every child of this group must have one of the three ids below; any other child makes
        // the loop throw.
        val list = activity.findViewById<View>(R.id.icon_colors_items) as ViewGroup
        val n = list.childCount
        for (i in 0 until n) {
            val item = list.getChildAt(i) as ViewGroup
            val content = item.findViewById<View>(R.id.content_container)
            val icon = item.findViewById<ImageView>(R.id.icon)
            // Focus is copied into the selected state so that a focused item draws as selected.
            item.setOnFocusChangeListener { view, hasFocus ->
                item.setSelected(
                   hasFocus
                )
            }
            // This local shadows the field; this.iconSet further down means the field.
            val iconSet: String
            when (item.id) {
                R.id.shape_icon_item -> {
                    iconSet = "shape"
                    ImageViewCompat.setImageTintList(
                        icon,
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                activity, R.color.weather_icon_shape_tint
                            )
                        )
                    )
                    content.setBackgroundResource(R.drawable.widget_theme_background)
                }

                R.id.color_icon_item -> {
                    iconSet = "color"
                    content.setBackground(
                        DrawableUtils.getTintedDrawable(
                            activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")
                        )
                    )
                }

                R.id.color_bright_icon_item -> {
                    iconSet = "colorBright"
                    content.setBackground(
                        DrawableUtils.getTintedDrawable(
                            activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")
                        )
                    )
                    icon.setImageResource(IconResources.colorBrightIcon)
                }

                else -> throw Error("NOT implemented")
            }
            // The tag carries the set name into the click listener.
            item.setTag(iconSet)
            item.setOnClickListener { v ->
                this@ThemeEditor.iconSet = item.tag as String
                // A click on an icon implies a custom theme. applyTheme is called directly so that
                // the icon seeding in setTheme cannot replace the set just chosen, and no
                // themeEvent is emitted.
                if (theme != WidgetInfos.Theme.THEME_CUSTOM) {
                    applyTheme(WidgetInfos.Theme.THEME_CUSTOM)
                    updateThemeItems()
                }
                updateIconItems()
                iconSetEvent.emit(this@ThemeEditor.iconSet)
            }
            // An item is marked only while the custom theme is active; under a preset, no icon
            // item is activated even when its set matches.
            val actual = (theme == WidgetInfos.Theme.THEME_CUSTOM) && (iconSet == this.iconSet)
            item.setActivated(actual)
        }
    }

    private fun updateThemeItems() {
        // The device sample lies outside this group and is appended only on API 31 and up.
        val list = activity.findViewById<ViewGroup>(R.id.predefined_themes)!!
        val items = list.children.toMutableList()
        if (Build.VERSION.SDK_INT >= 31) {
            val item: View = activity.findViewById(R.id.device_theme_item)
            items.add(item)
        }
        val n = items.size
        for (i in 0 until n) {
            val item = items[i] as ViewGroup
            val content = item.findViewById<View>(R.id.content_container)
            // The background is reset on every pass because the light and device branches replace
            // it with a tinted copy.
            content.setBackgroundResource(R.drawable.widget_theme_background)
            item.setOnFocusChangeListener { view, hasFocus ->
                item.setSelected(
                    hasFocus
                )
            }
            val icon = item.findViewById<ImageView>(R.id.icon)
            // White sample text stays on the dark presets; the light and device branches override
            // it.
            val sampleForeground = 0xffffffff.toInt()
            val view = item.findViewById<View>(R.id.text) as TextView
            view.setText(WeatherFormatter.formatTemperatureValue(5f, false, true))
            view.setTextColor(sampleForeground)
            val sampleTheme: WidgetInfos.Theme
            when (item.id) {
                R.id.dark_theme_item -> {
                    sampleTheme = WidgetInfos.Theme.THEME_DARK
                    ImageViewCompat.setImageTintList(
                        icon,
                        ColorStateList.valueOf(
                            ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)
                        )
                    )
                }

                R.id.dark_with_color_theme_item -> sampleTheme = WidgetInfos.Theme.THEME_DARK_COLOR
                R.id.light_theme_item -> {
                    sampleTheme = WidgetInfos.Theme.THEME_LIGHT
                    content.setBackground(
                        DrawableUtils.getTintedDrawable(
                            activity, R.drawable.widget_theme_background, Color.parseColor("#ffe6e6e6")
                        )
                    )
                    // Same value as the light preset textColor that applyTheme writes.
                    view.setTextColor(-0xcfcfd0)
                }

                R.id.device_theme_item -> {
                    sampleTheme = WidgetInfos.Theme.THEME_DEVICE
                    val attributes = ContextUtils.obtainThemeAttributes(
                        activity,
                        android.R.style.Theme_DeviceDefault_DayNight,
                        intArrayOf(
                            android.R.attr.colorAccent, android.R.attr.colorBackground, android.R.attr.textColorPrimary
                        )
                    )
                    val bg = activity.getResources().getColor(R.color.dynamic_background_color)
                    content.setBackground(DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, bg))
                    var fg = attributes.textColor
                    if (darkMode) fg = attributes.darkModeTextColor
                    view.setTextColor(fg)
                }

                else -> throw Error("NOT implemented")
            }
            // The tag holds the persisted Theme code, e.g. 4 for the device item.
            item.setTag(sampleTheme.code)
            // While the device theme is current, the activated states are left as they were.
            if (!(theme == WidgetInfos.Theme.THEME_DEVICE)) {
                item.setActivated(sampleTheme == theme)
            }
            item.setOnClickListener { v -> selectTheme(sampleTheme) }

            // click on sample area
            if (sampleTheme == WidgetInfos.Theme.THEME_DEVICE) {
                activity.findViewById<View>(R.id.device_theme_container)
                    .setOnClickListener { view -> selectTheme(sampleTheme) }
            }
        }
    }

    private fun selectTheme(theme: WidgetInfos.Theme) {
        setTheme(theme)
    }

    fun setPreviewWidgetInfos(previewWidgetInfos: WidgetInfos) {
        this.previewWidgetInfos = previewWidgetInfos
    }

    fun setDarkMode(darkMode: Boolean) {
        this.darkMode = darkMode
    }

    fun setWidgetInfos(widgetInfos: WidgetInfos) {
        this.widgetInfos = widgetInfos
    }

    fun setBackgroundColor(color: Int) {
        backgroundColorBox.setBoxColor(color)
    }

    fun setTextColor(color: Int) {
        textColorBox.setBoxColor(color)
    }

    // Writes preset values into the preview only. Custom leaves the preview colors and icon set as
    // they are, and device only sets the icon set to shape.
    fun applyTheme(theme: WidgetInfos.Theme) {
        when (theme) {
            WidgetInfos.Theme.THEME_LIGHT -> {
                previewWidgetInfos.setBackgroundAlpha(0.6f)
                previewWidgetInfos.backgroundColor = -0x1
                previewWidgetInfos.textColor = -0xcfcfd0
                previewWidgetInfos.setIconSet("color")
            }

            WidgetInfos.Theme.THEME_DARK -> {
                previewWidgetInfos.setBackgroundAlpha(0.4f)
                previewWidgetInfos.backgroundColor = 0xff02192e.toInt()
                previewWidgetInfos.textColor = -0x1
                previewWidgetInfos.setIconSet("shape")
            }

            WidgetInfos.Theme.THEME_DARK_COLOR -> {
                previewWidgetInfos.setBackgroundAlpha(0.4f)
                previewWidgetInfos.backgroundColor = 0xff02192e.toInt()
                previewWidgetInfos.textColor = -0x1
                previewWidgetInfos.setIconSet("colorBright")
            }

            WidgetInfos.Theme.THEME_CUSTOM -> {}
            WidgetInfos.Theme.THEME_DEVICE -> previewWidgetInfos.setIconSet("shape")
        }
        // After any switch, the color boxes show the preview colors, whichever theme was applied.
        backgroundColorBox.setBoxColor(previewWidgetInfos.backgroundColor)
        textColorBox.setBoxColor(previewWidgetInfos.textColor)
        // This check runs after the preview icon set and the color boxes have already changed;
        // when it throws, only the two theme assignments below are skipped.
        if (theme == WidgetInfos.Theme.THEME_DEVICE && Build.VERSION.SDK_INT <= 30) {
            throw java.lang.IllegalArgumentException("Old devices can not have DEVICE theme")
        }
        previewWidgetInfos.theme = theme
        this.theme = theme
    }

    fun resetIconSet() {
        iconSetEvent.clear()
    }

    // Unlike resolveIconSet in WidgetInfos, this getter maps the device theme to shape regardless
    // of night mode.
    val iconSetForTheme: String
        get() {
            if (theme == WidgetInfos.Theme.THEME_LIGHT) {
                return "color"
            } else if (theme == WidgetInfos.Theme.THEME_DARK || theme == WidgetInfos.Theme.THEME_DEVICE) {
                return "shape"
            }
            // Preset dark-with-color maps to "colorBright"; only custom reads the
            // chosen iconSet, and anything unknown falls back to "shape".
            if (theme == WidgetInfos.Theme.THEME_DARK_COLOR) {
                return "colorBright"
            }
            if ("color" == iconSet) return "color"
            return if ("colorBright" == iconSet) "colorBright" else "shape"
        }

    fun getIconSetEvent(): FunctionSignal {
        return iconSetEvent
    }

    fun getTheme(): WidgetInfos.Theme {
        return theme
    }

    // The item lists are built from the theme loaded from widgetInfos, and the boxes show
    // widgetInfos colors rather than preview colors.
    fun bind() {
        backgroundColorBox = activity.findViewById<ColorBoxTextView>(R.id.background_color)
        textColorBox = activity.findViewById<ColorBoxTextView>(R.id.text_color)
        backgroundColorBox.setText(LocaleManager.getString("Background color"))
        textColorBox.setText(LocaleManager.getString("Text color"))
        (activity.findViewById<View>(R.id.device_theme_title) as TextView).setText(
            LocaleManager.getString(
                "System theme"
            )
        )
        backgroundColorBox.setOnClickListener { view -> onBackgroundClick(this, view) }
        textColorBox.setOnClickListener { view -> onTextColorClick(this, view) }
        theme = widgetInfos.theme
        updateThemeItems()
        updateIconItems()
        backgroundColorBox.setBoxColor(widgetInfos.backgroundColor)
        textColorBox.setBoxColor(widgetInfos.textColor)


        // OLD device cannot select DEVICE theme as primary
        ViewUtils.setVisible(getThemeRadioGroup(), Build.VERSION.SDK_INT >= 31)
        if (Build.VERSION.SDK_INT >= 31) {
            // The saved selection is checked before the listener is attached, so restoring it does
            // not run onThemeChecked.
            getThemeRadioGroup().check(if (theme == WidgetInfos.Theme.THEME_DEVICE) R.id.systemTheme else R.id.customTheme)
            getThemeRadioGroup().setOnCheckedChangeListener { group, checkedId ->
                onThemeChecked(
                    this, group, checkedId
                )
            }
            getSystemThemeRadio().setText(LocaleManager.getString("System theme"))
            getCustomThemeRadio().setText(LocaleManager.getString("Custom"))
        }
        // A saved device theme leaves customTheme at its THEME_DARK default, and the custom radio
        // then restores that.
        if (theme != WidgetInfos.Theme.THEME_DEVICE) {
            customTheme = theme
        }
        // Runs on every API level; below 31 the system radio is never checked, so the custom
        // container is shown.
        updateRadioVisibility()
    }
}
