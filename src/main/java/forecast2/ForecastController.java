/*
 * Builds the forecast widget as a tree of cell builders and RemoteViews from a location's weather
 * and the host's shared Moment. Callers first give the widget size through setSize, the style
 * through setConfig and optional click providers. Then buildLayout measures text to compute a
 * CellLayoutSpec and creates a LiveDayCell followed by ForecastCell2 day cells. It binds each
 * cell's layout, tint, background, date and temperature, and can append an extra cell, an hourly
 * row through HourlyForecastRenderer and an additional section from InspectorWidgetDataBuilder.
 * onReceive and onLocationEvent feed click intents and moment events back into that Moment and the
 * host.
 */
package forecast2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.UnitSystemManager;
import app.device.info.DeviceUtils;
import app.host.Host;
import app.host.MomentChangeEvent;
import app.locale.DateNames;
import app.locale.LocaleManager;
import app.location2.Location3;
import app.moment.MomentModel;
import app.analytics.Logger;
import app.system.SystemContext;
import app.time.Moment;
import app.time.TimeUtils;
import app.util.DimenUtils2;
import app.weather.ForecastWeather;
import app.weather2.WeatherIconPicker;
import app.weather2.WeatherPeriod;
import app.weather2.WeatherState;
import app.widget.forecast.ForecastWidgetHost;
import app.widget.forecast.ForecastModel;
import app.widget.forecast.ForecastStyle;
import app.widget.inspector.InspectorWidgetDataBuilder;
import debug.DebugFlags;
import home.HomeViewModel;
import measure.DateTextMeasurer;
import measure.RemoteTextMeasurer;
import measure.TemperatureFormatter;
import res.DimenRes;
import rs.core.event.ActionSignal;
import forecastdata.ForecastDataFactory;
import ek.MeasureData;
import weather.notification.WidgetColors;
import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.WidgetInfos;

public class ForecastController {
    private TemperatureFormatter temperatureLabel;
    private RemoteTextMeasurer textMeasurer;
    private DateTextMeasurer labelMeasurer;
    private CellLayoutSpec layoutSpec;
    /**
     * Minimum height in dp that hasEnoughWidth compares a pixel height against, after converting
     * 115 dp to pixels.
     */
    public int dayCellMinDp = 115;
    /**
     * Compared directly with a dp height in isSpaciousColumn. canShowAdditionalSection adds 70 dp
     * to it, so with the default the threshold is 212 dp.
     */
    public int timeCellMinDp = 142;
    /**
     * The host's Moment captured at construction; bindDayColumn and measurement read its local
     * time, and onReceive changes it.
     */
    private final Moment timeline;
    private Date timestamp;
    /**
     * The host's location, read for current weather, the forecast, the time zone offset and the
     * location name.
     */
    private final Location3 model;
    /**
     * Fired by notifyChanged; dispose removes every listener.
     */
    public ActionSignal changeEvent = new ActionSignal();
    /**
     * Must be set through setConfig before buildLayout, because binding, tinting and background
     * selection read it without a null check.
     */
    private WidgetStyle config;
    /**
     * Renders the hourly row. It also holds the header flag, overlay provider and header provider
     * passed in through the setters below.
     */
    private HourlyForecastRenderer binder;
    public boolean addSectionEnabled = true;
    public boolean compact;
    public boolean roundedEdges = true;

    /**
     * Uses the class's simple name only in debug builds, so log lines keep a fixed tag otherwise.
     */
    private final String logTag = DebugFlags.isDebug ? getClass().getSimpleName() : "ForecastViewController";
    private final MomentModel host;
    private final InspectorWidgetDataBuilder presenter;
    private final WeatherIconPicker iconMapper;
    private Context context;
    /**
     * Starts at -1, so the first setSize call with a real width is never seen as unchanged.
     */
    private int width = -1;
    private boolean extraCellEnabled;
    /**
     * After setSize this is the usable height in pixels, with paddings already removed when the
     * time row is shown.
     */
    private int height;
    /**
     * True until setSize decides otherwise. It switches layouts, selection, rounding and whether
     * the hourly row is built.
     */
    private boolean timeRowVisible = true;
    private boolean additionalSectionVisible;
    /**
     * Index of the selected day column; 0 is the live cell.
     */
    private int selectedDay;
    private List cells;
    private ForecastStyle dayDetailsProvider;
    private ForecastWidgetHost clickHandler;
    private ForecastModel actionListener;
    private boolean interactive = true;
    private boolean suspended;
    /**
     * When true, bindTemperature shows 25 in place of the real temperature.
     */
    private boolean placeholderTemperature;

    /**
     * The renderer and presenter are given the same Moment and location captured here, so every
     * part of the widget reads one shared time and place.
     */
    public ForecastController(MomentModel host) {
        this.cells = new ArrayList<>();
        this.context = SystemContext.getInstance().getAppContext();
        this.timestamp = new Date();
        this.host = host;
        this.timeline = host.getMoment();
        this.model = host.getLocation();
        this.temperatureLabel = new TemperatureFormatter(context);
        this.binder = new HourlyForecastRenderer(this.timeline, this.model);
        this.presenter = new InspectorWidgetDataBuilder(host, this.model);
        this.iconMapper = new WeatherIconPicker();
        this.textMeasurer = new RemoteTextMeasurer(SystemContext.getInstance().getAppContext());
        this.labelMeasurer = new DateTextMeasurer(SystemContext.getInstance().getAppContext());
    }

    /**
     * Applies the widget's alpha and line color to a cell; with the time row shown the theme factory decides them.
     */
    private void applyThemeTint(boolean lower, CellBuilder cell) {
        WidgetStyle style = this.config;
        cell.alpha = style.alpha;
        cell.color = style.lineColor;
        // The style's alpha and line color stay in effect unless the time row is shown and
        // WidgetController.enabled is false.
        if (this.timeRowVisible && !WidgetController.enabled) {
            ForecastDataFactory.ForecastData fmt = ForecastDataFactory.create(style, lower);
            cell.alpha = fmt.alpha;
            cell.color = fmt.color;
        }
    }

    /**
     * Computes the CellLayoutSpec for the current size, style and visibility flags, so it must run
     * after setSize and setConfig. textMeasurer is shared and reset before each measurement. The
     * narrow cell width is therefore measured before measureTodayWidth is called, because that
     * method resets the measurer.
     */
    private void buildLayoutSpec() {
        CellLayoutSpec ls = new CellLayoutSpec();
        this.textMeasurer.reset();
        // Narrow day cell width is the sum of a leading spacer, the lower-cell icon size, a sample
        // temperature label and a trailing spacer.
        this.textMeasurer.addSpace(8, 0, true);
        this.textMeasurer.addIcon(context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_lower_day_cell_icon_size), 0, true);
        String tempMap = this.temperatureLabel.getSampleText();
        // The sample text is doubled to leave room for two characters; if the sample were "8", the
        // label measured would be "+88" or "88°".
        String nightLabel = tempMap + tempMap;
        // Mirrors formatTemperature, which appends a degree sign only when the unit system shows
        // no plus sign.
        if (UnitSystemManager.currentSystem().showPlusSign()) {
            nightLabel = "+" + nightLabel;
        } else {
            nightLabel = nightLabel + "\u00b0";
        }

        this.textMeasurer.addText(context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_lower_day_cell_temperature_size), nightLabel, true);
        this.textMeasurer.addSpace(2, 0, true);
        int cellWidth = this.textMeasurer.measure();
        int todayWidth = this.measureTodayWidth();
        int heightDp = DimenUtils2.pxToDp(this.context, this.height);
        // The smaller layouts and narrow widths are the default and are replaced below only when
        // the column is spacious.
        int liveSpec = R.layout.forecast_widget_live_day_cell_smaller;
        int daySpec = R.layout.forecast_widget_day_cell_smaller;
        int timeSpec = R.layout.forecast_widget_time_cell_smaller;
        int timeCellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_widget_narrow_view_time_cell_width);

        // Spacious when the height is at least 142 dp or the time row is hidden; for example, 300
        // px at density 2 is 150 dp and counts as spacious.
        boolean spacious = this.isSpaciousColumn(heightDp);
        if (spacious) {
            liveSpec = R.layout.forecast_widget_live_day_cell;
            daySpec = R.layout.forecast_widget_day_cell;
            timeSpec = R.layout.forecast_widget_time_cell;
            cellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            // On API 31 and later, the day cell width becomes the larger of icon size plus cell
            // padding and the live-day text width.
            if (Build.VERSION.SDK_INT >= 31) {
                cellWidth = Math.max(this.context.getResources().getDimensionPixelSize(R.dimen.forecast_day_cell_icon_size) + this.context.getResources().getDimensionPixelSize(DimenRes.cellPadding), this.measureLiveDayWidth());
            }

            timeCellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
        }

        // Runs after the spacious branch, so the no-time-bar layouts win whenever the time row is
        // hidden.
        if (!this.timeRowVisible) {
            liveSpec = R.layout.forecast_widget_live_day_cell_no_time_bar;
            daySpec = R.layout.forecast_widget_day_cell_no_time_bar;
        }

        int dayCount = this.model.locationLoader.getForecast().getDayCount();
        // Caps the extra day cells at the forecast's days beyond today, or at 5 when the forecast
        // reports no days.
        int maxExtraDays = dayCount > 0 ? dayCount - 1 : 5;
        // One live cell plus as many day cells as fit in the width left after the today cell and,
        // when the extra cell replaces the time row, the config button. Integer division floors
        // the result. For example, width 1000, today 200 and cell 150 give 800/150 = 5, so 6 cells
        // if the forecast allows it.
        int dayCellCount = Math.min((this.width - todayWidth
                - (this.extraCellEnabled && !this.timeRowVisible ? this.context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width) : 0))
                / cellWidth, maxExtraDays) + 1;
        // Time cells fill the width, less the button when the header shows, clamped to 3..9; width
        // 1000 with 100 px cells gives 10, clamped to 9.
        int timeCellCount = Math.max(Math.min((this.width - (this.timeRowVisible && this.binder.isShowsHeader()
                ? this.context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width) : 0))
                / timeCellWidth, 9), 3);
        boolean verbose = Logger.verbose;
        ls.timeCellCount = timeCellCount;

        // OR with 0xff000000 forces the accent color fully opaque.
        int accentColor = 0xff000000 | WidgetColors.forecastAccent;
        ls.highlightEnabled = true;
        WidgetStyle style = this.config;
        WidgetInfos.Theme theme = style.theme;
        if (theme == WidgetInfos.Theme.THEME_LIGHT) {
            accentColor = -5302016;
        } else if (theme == WidgetInfos.Theme.THEME_CUSTOM) {
            float[] hsv = new float[3];
            Color.colorToHSV(style.fillColor, hsv);
            hsv[0] = 0.0f;
            hsv[1] = Math.max(hsv[1], 0.7f);
            hsv[2] = Math.max(hsv[2], 0.7f);
            accentColor = Color.HSVToColor(hsv);
        }

        ls.accentColor = accentColor;
        ls.layoutId = R.layout.forecast_widget_layout;
        ls.liveDayCellLayout = liveSpec;
        ls.dayCellLayout = daySpec;
        ls.timeBarEnabled = true;
        ls.timeCellLayout = timeSpec;
        ls.cellWidth = timeCellWidth;
        ls.dayCellWidth = cellWidth;
        // Otherwise liveCellMaxWidth keeps CellLayoutSpec's default; LiveDayCell applies its max
        // width only when it is positive.
        if (spacious && this.timeRowVisible) {
            ls.liveCellMaxWidth = todayWidth;
        }

        ls.dayCellCount = dayCellCount;
        this.layoutSpec = ls;
    }

    /**
     * Applies layout, height, colors, rounding, tint and background to one day cell. count is the
     * total number of cells in the row, including an appended extra cell, and it decides which
     * index gets the right-edge drawable.
     */
    private void bindDayCell(boolean isLive, int index, int count, ForecastCell2 cell) {
        // A day counts as selected here only while the time row is shown.
        boolean boolSelected = index == this.selectedDay && this.timeRowVisible;
        CellLayoutSpec ls = this.layoutSpec;
        cell.setLayout(isLive ? ls.liveDayCellLayout : ls.dayCellLayout);
        cell.setHeight(this.height);
        // LiveDayCell compares this dp threshold with the height to shrink its text; the 75 dp
        // threshold is used only without the time row.
        cell.setSmallHeightDp(this.timeRowVisible ? -1 : 75);
        cell.setVerticalPadding(0);
        cell.setReady(this.config.ready);

        cell.textColor = this.config.fillColor;
        cell.iconSet = this.config.temperatureUnit;
        cell.setAccentColor(this.layoutSpec.accentColor);

        // Same rounding condition as applyCellBackground: the config allows rounded edges, and
        // either there is no additional section and roundedEdges is on, or the widget is compact
        // with no time row.
        cell.setRounded(this.config.roundedEdges && (!this.additionalSectionVisible && this.roundedEdges || this.compact && !this.timeRowVisible));
        cell.setSelectedBackgroundColor(this.layoutSpec.selectedBackgroundColor);
        if (isLive) {
            // isLive is true only for index 0, which buildLayout creates as a LiveDayCell.
            LiveDayCell lDay = (LiveDayCell) cell;
            lDay.setShowDate(true);
            lDay.setShowLocation(this.timeRowVisible);
        }

        // Alpha above 0.02 passes boolSelected. At alpha 0.02 or below, the live selected cell
        // passes true and every other cell passes the inverse of boolSelected. So at alpha 0, an
        // unselected day cell gets true and a selected one gets false.
        boolean tintOtherwise = this.config.alpha <= 0.02F && (!isLive || !boolSelected) ? !boolSelected : boolSelected;
        applyThemeTint(tintOtherwise, cell);
        // The background is chosen after tinting and depends on the cell's position within count.
        this.applyCellBackground(cell, index, count);
    }

    /**
     * The first cell takes current conditions; other cells take the forecast interval covering
     * that day's normalized 15:00. It returns without setting text when no interval exists or the
     * data has no value, leaving the cell's defaults.
     */
    private void bindTemperature(boolean first, long localTime, ForecastCell2 cell) {
        Location3 model = this.model;
        float offset = model.getPendingInfo().getTimeZone();
        WeatherState weather;
        MeasureData temperature;
        if (first) {
            weather = model.locationLoader.getCurrent().getWeatherData();
            temperature = weather.temperature;
        } else {
            ForecastWeather forecast = model.locationLoader.getForecast();
            // the day's 15:00 point, shifted by the location's UTC offset
            long normalized = TimeUtils.truncateToDay(localTime) + (long) ((15.0F - offset) * 3.6E06F);
            WeatherPeriod period = forecast.getIntervalAt(normalized);
            if (period == null) {
                return;
            }
            weather = period.getData();
            // Copies the value into a new MeasureData so the adjustment below does not change the
            // period's own data.
            temperature = new MeasureData();
            temperature.setValue(weather.temperature.getValue());
            if (period.next != null) {
                // Fraction of the interval elapsed at the normalized time. With a 12:00 to 18:00
                // interval and 15:00, it is 0.5, passed with the next interval's temperature to
                // MeasureData.add.
                float progress = (float) (normalized - period.getStart()) / (period.getEnd() - period.getStart());
                temperature.add(period.next.getData().temperature, progress);
            }
        }

        if (!weather.hasData) {
            return;
        }
        // Applied after the hasData check, so a location with no data still shows no temperature.
        if (this.placeholderTemperature) {
            temperature = new MeasureData();
            temperature.setValue(25.0f);
        }
        // An alerts flag makes the label "?" and hides the icon; the icon code is still set below.
        String temperatureLabel = this.formatTemperature(temperature, weather.hasAlertsFlag());
        if (!weather.hasData || weather.hasAlertsFlag()) {
            cell.setIconVisible(false);
        }
        cell.setTemperatureText(temperatureLabel);
        cell.iconCode = this.iconMapper.iconCodeForDisplay(weather, false);
    }

    /**
     * Uses the plain rectangle unless the rounding condition holds. Under that condition, index 0
     * takes a left variant and the last index takes a right variant. With the time row these are
     * the top-rounded drawables; compact without the time row uses bottom-rounded ones, except for
     * the last cell when the extra cell is enabled.
     */
    private void applyCellBackground(ForecastCell2 cell, int cellIndex, int count) {
        int layoutId = R.drawable.widget_rect_background;
        if (this.config.roundedEdges && (!this.additionalSectionVisible && this.roundedEdges || this.compact && !this.timeRowVisible)) {
            if (cellIndex == 0) {
                layoutId = this.timeRowVisible ? R.drawable.widget_rect_background_left_top_rounded : (this.compact ? R.drawable.widget_rect_background_left_bottom_rounded : R.drawable.widget_rect_background_left_rounded);
            } else if (cellIndex == count - 1 && !this.extraCellEnabled) {
                layoutId = this.timeRowVisible ? R.drawable.widget_rect_background_right_top_rounded : (this.compact ? R.drawable.widget_rect_background_right_bottom_rounded : R.drawable.widget_rect_background_right_rounded);
            } else if (cellIndex == count - 1 && this.extraCellEnabled) {
                layoutId = this.timeRowVisible ? R.drawable.widget_rect_background_right_top_rounded : R.drawable.widget_rect_background_right_rounded;
            }
        }

        cell.backgroundRes = layoutId;
    }

    /**
     * Needs hasEnoughWidth and a height above timeCellMinDp + 70 dp in pixels.
     */
    private boolean canShowAdditionalSection(int height) {
        return this.hasEnoughWidth(height) && height > DimenUtils2.dpToPx(this.context, this.timeCellMinDp + 70);
    }

    /**
     * The extra cell uses only the top-right rounded drawable when rounding is on, and is tinted
     * as a non-lower cell.
     */
    private void bindExtraCell(CellBuilder cell) {
        cell.backgroundRes = this.config.roundedEdges ? R.drawable.widget_rect_background_right_top_rounded : R.drawable.widget_rect_background;
        cell.setReady(this.config.ready);
        applyThemeTint(false, cell);
    }

    /**
     * Returns "?" when alerts are flagged, the measure carries an error, or the value is NaN; only
     * NaN is reported to analytics. The degree sign is appended only when the unit system shows no
     * plus sign.
     */
    private String formatTemperature(MeasureData temperature, boolean hasAlerts) {
        float value = temperature.getValue();
        String temperatureLabel = "?";
        if (!hasAlerts && temperature.getError() == null) {
            if (Float.isNaN(value)) {
                app.analytics.Logger.recordException(new IllegalStateException("temperature value is NaN"));
            } else {
                temperatureLabel = UnitSystemManager.formatAspect("temperature", value, false);
                if (!UnitSystemManager.currentSystem().showPlusSign()) {
                    temperatureLabel = temperatureLabel + "\u00b0";
                }
            }
        }

        return temperatureLabel;
    }

    /**
     * Returns pixels. The item spacing is 4 dp only for the device theme or when
     * WidgetController.enabled; otherwise it is 0. At density 2 with the device theme, the text
     * gap is 4 px and the item spacing 8 px, so line gives 36, first gives 24 and the rest 4.
     */
    private int computePadding(boolean first, boolean line) {
        int textDp = DimenUtils2.dpToPx(this.context, 2);
        int itemDp;
        if (this.config.theme != WidgetInfos.Theme.THEME_DEVICE && !WidgetController.enabled) {
            itemDp = 0;
        } else {
            itemDp = DimenUtils2.dpToPx(this.context, 4);
        }
        return line ? (itemDp + textDp) * 3 : first ? (itemDp + textDp) * 2 : textDp;
    }

    /**
     * Width of whichever is wider at the date text size, today's formatted date or "+00", plus 6
     * dp.
     */
    private int measureLiveDayWidth() {
        this.textMeasurer.reset();
        String languageCode = LocaleManager.toLanguageCode(LocaleManager.getLocaleName());
        this.textMeasurer.addText(this.context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size), DateNames.formatDate(this.timeline.getCachedLocal(), languageCode), true);
        int dateWidth = this.textMeasurer.measure();
        this.textMeasurer.reset();
        this.textMeasurer.addText(this.context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size), "+00", true);
        int signWidth = this.textMeasurer.measure();
        return DimenUtils2.dpToPx(this.context, 6) + Math.max(dateWidth, signWidth);
    }

    private String formatTime(long time) {
        String languageCode = LocaleManager.toLanguageCode(LocaleManager.getLocaleName());
        return DateNames.formatDate(time, languageCode);
    }

    /**
     * Same as measureLiveDayWidth but compares the date with the localized "Today" label. Both
     * reset the shared textMeasurer.
     */
    private int measureTodayWidth() {
        this.textMeasurer.reset();
        String languageCode = LocaleManager.toLanguageCode(LocaleManager.getLocaleName());
        this.textMeasurer.addText(this.context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size), DateNames.formatDate(this.timeline.getCachedLocal(), languageCode), true);
        int dateWidth = this.textMeasurer.measure();
        this.textMeasurer.reset();
        this.textMeasurer.addText(this.context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size), LocaleManager.getString("Today"), true);
        int dayMap = this.textMeasurer.measure();
        return DimenUtils2.dpToPx(this.context, 6) + Math.max(dateWidth, dayMap);
    }

    /**
     * Takes a pixel height; 0 counts as enough, otherwise it needs at least dayCellMinDp converted
     * to pixels.
     */
    private boolean hasEnoughWidth(int height) {
        return height == 0 || height >= DimenUtils2.dpToPx(this.context, this.dayCellMinDp);
    }

    /**
     * Unlike hasEnoughWidth, this takes a height already in dp.
     */
    private boolean isSpaciousColumn(int height) {
        return height >= this.timeCellMinDp || !this.timeRowVisible;
    }

    private void logFormatted(String format, Object... args) {
        Logger.debug(logTag, format, args);
    }

    /**
     * Sets date text, day name, temperature and click intent for one column. Every column shows a
     * day aligned to 15:00 local time. When the time row is shown, the live cell gets the real
     * local date and location name and passes 0 as the click time.
     */
    private void bindDayColumn(boolean first, int index, long localTime, ForecastCell2 cell) {
        boolean selected = !this.timeRowVisible || index == this.selectedDay;
        DebugFlags flags = DebugFlags.INSTANCE;
        // 15:00 of the day shown by this cell
        long cellTime = TimeUtils.truncateToDay(localTime) + 54000000L + index * 86400000L;
        long clickTime;
        if (first && this.timeRowVisible) {
            LiveDayCell lDay = (LiveDayCell) cell;
            cell.setDateText(DateNames.formatDate(localTime, LocaleManager.toLanguageCode(LocaleManager.getLocaleName())));
            lDay.setLocationName(this.model.getPendingInfo().getName());
            clickTime = 0L;
        } else {
            cell.setDateText(this.formatTime(cellTime));
            clickTime = cellTime;
        }

        cell.setDayName(this.model.getPendingInfo().formatDayName(cellTime));
        this.bindTemperature(first, cellTime, cell);
        // Click intents are attached only while interaction is enabled and a day details provider
        // is set.
        if (this.interactive) {
            ForecastStyle provider = this.dayDetailsProvider;
            if (provider != null) {
                cell.setClickIntent(provider.createPendingIntent(index, selected, this.model.getPendingInfo(), clickTime));
            }
        }
    }

    /**
     * Also toggles the renderer's header, which reserves the config button's width when
     * buildLayoutSpec counts time cells.
     */
    public void setExtraCellEnabled(boolean z) {
        this.extraCellEnabled = z;
        this.binder.setShowsHeader(z);
    }

    /**
     * Stores the new widget size in pixels and recomputes which rows fit; returns false if nothing changed.
     */
    public boolean setSize(int width, int height) {
        // Compares against the stored values, which the adjustments below change. A repeat call
        // with the same arguments therefore returns true whenever a radius or padding was
        // subtracted.
        if (this.width == width && this.height == height) {
            return false;
        }
        this.width = width;
        this.height = height;
        // On API 31 and later, the system widget inner radius is taken off both sides of the
        // width.
        if (Build.VERSION.SDK_INT >= 31 && width > 0) {
            int delta = this.context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius);
            this.width -= delta * 2;
        }

        // The time row needs the height minus the first-row padding to pass hasEnoughWidth. The
        // additional section is tested on the height minus the larger line padding.
        this.timeRowVisible = this.hasEnoughWidth(this.height - this.computePadding(true, false));
        this.additionalSectionVisible = this.canShowAdditionalSection(this.height - this.computePadding(true, true));
        if (this.timeRowVisible) {
            // The compound assignment shrinks the stored height. At density 2 with the device
            // theme, 600 px becomes 576 and then 540 if the additional section fits; with no time
            // row the height is kept.
            int remaining = this.height -= this.computePadding(true, false);
            if (this.additionalSectionVisible) {
                this.height = remaining - this.computePadding(true, true);
            }
        }

        // The logged dp values come from the arguments, not the adjusted fields.
        Logger.info(logTag, "setSize: widthDp=%d, heightDp=%d, timeRowVisible=%b, myIsAdditionalSectionVisible=%b", DimenUtils2.pxToDp(this.context, width), DimenUtils2.pxToDp(this.context, height), this.timeRowVisible, this.additionalSectionVisible);
        return true;
    }

    public void setActionListener(ForecastModel listener) {
        this.actionListener = listener;
        // The listener also becomes the hourly renderer's overlay provider.
        this.binder.setOverlayProvider(listener);
    }

    public void setConfig(WidgetStyle value) {
        this.config = value;
    }

    public void notifyChanged() {
        this.changeEvent.dispatch();
    }

    public int getHeaderHeight() {
        // A fixed 78 dp header, returned in pixels.
        return DimenUtils2.dpToPx(this.context, 78);
    }

    public RemoteViews buildRemoteViews() {
        // Builds a fresh layout on every call.
        return this.buildLayout().buildRemoteViews();
    }

    /**
     * Order matters. buildLayoutSpec must run before the layout id and presenter settings are
     * read, and the renderer is attached as a view only when the time row is shown. Day cells are
     * bound before the optional extra cell and the hourly row.
     */
    public CellBuilder buildLayout() {
        this.binder.setHasOverlay(this.interactive);
        this.presenter.setDirty(this.interactive);
        ForecastRowsBuilder forecastRowsBuilder = new ForecastRowsBuilder();
        forecastRowsBuilder.reset();
        this.buildLayoutSpec();
        forecastRowsBuilder.setLayout(this.layoutSpec.layoutId);
        forecastRowsBuilder.setTimeRowVisible(this.timeRowVisible);
        if (this.timeRowVisible) {
            this.binder.setView(forecastRowsBuilder);
        }

        InspectorWidgetDataBuilder pendingWidgetData = this.presenter;
        pendingWidgetData.settings = this.config;
        pendingWidgetData.styleSettings = this.layoutSpec;
        long locationTime = timeline.getCachedLocal();
        cells.clear();
        int cellCount = layoutSpec.dayCellCount;
        for (int i = 0; i < cellCount; i++) {
            boolean isLiveCell = i == 0;
            ForecastCell2 cell;
            if (isLiveCell) {
                LiveDayCell liveCell = new LiveDayCell();
                cell = liveCell;
                liveCell.setMaxWidth(this.layoutSpec.liveCellMaxWidth);
            } else {
                cell = new ForecastCell2();
            }

            cell.setDeviceTheme(config.theme == WidgetInfos.Theme.THEME_DEVICE);
            // Without the time row every day cell is shown as selected.
            cell.setSelected(!this.timeRowVisible || i == this.selectedDay);
            // Counts the extra cell when it will be appended, so the last day cell does not get
            // the right-edge drawable.
            this.bindDayCell(isLiveCell, i, (extraCellEnabled && !this.timeRowVisible) ? layoutSpec.dayCellCount + 1 : layoutSpec.dayCellCount, cell);
            this.bindDayColumn(isLiveCell, i, locationTime, cell);
            forecastRowsBuilder.addCell(cell);
        }

        // The extra cell is added only when the time row is hidden; it forwards clicks to the
        // click handler.
        if (this.extraCellEnabled && !this.timeRowVisible) {
            ExtraSectionCell extraSectionCell = new ExtraSectionCell();
            extraSectionCell.setDeviceTheme(this.config.theme == WidgetInfos.Theme.THEME_DEVICE);
            this.bindExtraCell(extraSectionCell);
            extraSectionCell.setClickProvider(clickHandler);
            forecastRowsBuilder.addCell(extraSectionCell);
        }

        if (this.timeRowVisible) {
            HourlyForecastRenderer dayRenderer = this.binder;
            dayRenderer.setHasOverlay(this.interactive);
            dayRenderer.setSettings(this.layoutSpec);
            dayRenderer.setStyle(config);

            // Night mode is on when alpha is above 0.02 or the live day is selected; alpha 0.01
            // with day 2 selected turns it off.
            boolean isOnlyColorSetting = this.config.alpha <= 0.02F;
            boolean hasSelectedDay = this.selectedDay == 0;
            boolean isNightMode = !isOnlyColorSetting || hasSelectedDay;
            dayRenderer.setNightMode(isNightMode);
            dayRenderer.refresh();
        }

        // The additional section needs both the enabling flag and enough height from setSize.
        if (this.addSectionEnabled && this.additionalSectionVisible) {
            forecastRowsBuilder.setAdditionalSection(this.presenter.createWidgetData());
        }

        return forecastRowsBuilder;
    }

    /**
     * Applies the date, time and selection carried by a widget click intent.
     */
    public void onReceive(Intent intent) {
        BaseBundle extras = intent.getExtras();
        String locationId = extras.getString("locationId");
        // Intents without a location id are ignored.
        if (locationId == null) {
            return;
        }
        // Intents targeting 7 are handed wholly to the presenter and skip the moment update.
        if (7 == extras.getInt("extra_target_id")) {
            presenter.onIntentReceived(intent);
            return;
        }

        String dateStr = extras.getString("date");
        long date = TimeUtils.parseDate(dateStr);
        String timeStr = extras.getString("time");
        long time = TimeUtils.parseDateTime(timeStr);
        Logger.info(logTag, "onReceive: dateText=" + dateStr + ", timeText=" + timeStr);
        Logger.info(logTag, "onReceive: date=" + date + ", localTime=" + time);
        Moment moment = this.timeline;

        // A date takes precedence over a time. With neither, a moment that is not live is returned
        // to live.
        if (date != 0L) {
            // The day start is reset only for a different day, or when the moment's day part is
            // not "day".
            if (TimeUtils.daysBetween(moment.getLocalMs(), date) != 0L || !"day".equals(moment.getDayPart())) {
                moment.setDayStart(date);
            }
        } else if (time != 0L) {
            moment.setLocalTime(time);
        } else if (!moment.isLive()) {
            moment.setLive();
        }

        HomeViewModel selectionController = Host.shared.getWidgetSelectionController();
        // The selection counter is updated only when an item id is present and not -1.
        if (intent.hasExtra("extra_item_id") && intent.getIntExtra("extra_item_id", -1) != -1) {
            selectionController.setCounter(config.cellCount, intent.getExtras().getInt("extra_item_id"));
        }

        // The selection controller gets the moment before it notifies listeners; the host then
        // marks the location changed and requests validation.
        selectionController.updateMoment(locationId, moment);
        moment.notifyChanged();
        this.host.markLocationChanged();
        this.host.requestValidate();
    }

    public boolean isTimeRowVisible() {
        return this.timeRowVisible;
    }

    public void onLocationEvent(MomentChangeEvent e) {
        Moment moment = this.host.getMoment();
        Location3 model = this.model;
        // An event for another location resets this moment to live and notifies. A matching event
        // copies its moment without a notification here.
        if (!DeviceUtils.equalsNullSafe(model.getRequestedId(), e.momentId)
                && !DeviceUtils.equalsNullSafe(model.getResolvedId(), e.momentId)) {
            moment.setLive();
            moment.notifyChanged();
        } else {
            moment.assign(e.moment);
        }
    }

    public void setClickHandler(ForecastWidgetHost clickHandler) {
        this.clickHandler = clickHandler;
        // The handler also serves as the renderer's header provider and as the extra cell's click
        // provider in buildLayout.
        binder.setHeaderProvider(clickHandler);
    }

    public void setDayDetailsProvider(ForecastStyle provider) {
        this.dayDetailsProvider = provider;
    }

    public void setInteractionEnabled(boolean interactive) {
        // Read at the next buildLayout: it sets the overlay and dirty flags and decides whether
        // day cells get click intents.
        this.interactive = interactive;
        this.logFormatted("setInteractionEnabled: %b", interactive);
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Drops the listeners of the views built from this controller.
     */
    public void dispose() {
        this.changeEvent.removeAll();
    }

    /**
     * Takes effect at the next buildLayout through selection, tinting and night mode.
     */
    public void setSelectedDay(int day) {
        logFormatted("setSelectedDay: %d", day);
        this.selectedDay = day;
    }
}
