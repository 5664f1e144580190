/*
 * Builds the hourly forecast row of a widget as a list of cells. refresh reads the moment's local
 * time and asks ForecastTimeLineConfigurator for the cell count, interval and start hour, then
 * creates one ForecastCell per slot holding its UTC time. It then fills one TextCell per slot,
 * after an optional header cell, and appends each to the ForecastRowsBuilder. Cells before the
 * current index get only layout and colors. From the current index on, cells also get a time
 * label, a temperature, a weather icon and, when overlay is on, a click intent. settings, style
 * and view must be set before refresh, because updateParams and the binding steps dereference
 * them.
 */
package forecast2;

import astro.SolarPositionCalc;
import app.core.UnitSystemManager;
import app.location2.Location3;
import app.location2.LocationInfo;
import app.analytics.Logger;
import app.time.Moment;
import app.time.TimeFormatter;
import app.time.TimeService;
import app.time.TimeUtils;
import app.device.info.DeviceUtils;
import app.weather2.WeatherIconPicker;
import app.weather2.WeatherPeriod;
import app.weather2.WeatherState;
import app.widget.forecast.ForecastModel;
import app.widget.forecast.ForecastWidgetHost;
import pelbevik.IconResources;
import forecastdata.ForecastDataFactory;
import weather.notification.CellTimeCalc;
import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.WidgetInfos;

import java.util.ArrayList;
import java.util.List;

public class HourlyForecastRenderer {
    private final Location3 host;
    private final WeatherIconPicker labelMeasurer;
    private final SolarPositionCalc sunPosition;
    private final Moment weather;
    /**
     * Index of the cell holding the present hour, set by updateParams; -1 when the moment is not
     * the current local time, so every index counts as "after current".
     */
    private int currentIndex;
    private long localMs;
    /**
     * Cell covering localMs when the moment has no day part and is not live, otherwise -1.
     */
    private int selectedIndex;
    private ForecastRowsBuilder view;
    private CellLayoutSpec settings;
    private WidgetStyle style;
    /**
     * Base id that bindPrecipitation adds to the picker's icon code to get the cell's icon index.
     */
    private int iconBaseId;
    private CellIntervalResolver intervalResolver;
    private boolean hasOverlay;
    private ForecastModel overlayProvider;
    private boolean nightMode;
    private int cellCount;
    /**
     * Holds the forecast start hour from params, in hours of the day rather than milliseconds.
     */
    private long firstCellTime;
    private List<ForecastCell> cells;
    private boolean showsHeader;
    private ForecastWidgetHost header;
    private ForecastConfig params;


    private ForecastTimeLineConfigurator builder = new ForecastTimeLineConfigurator();

    private boolean showPlaceholder = false;

    public HourlyForecastRenderer(Moment forecast, Location3 location) {
        this.intervalResolver = new CellIntervalResolver();
        this.weather = forecast;
        this.host = location;
        this.labelMeasurer = new WeatherIconPicker();
        this.sunPosition = new SolarPositionCalc();
        // The resolver pulls weather periods through loadPeriods, so lookups always read the host
        // location's current forecast.
        this.intervalResolver.setWeatherIntervalsProvider((start, endMs) -> this.loadPeriods(start, endMs));
    }

    /**
     * Recomputes params, cells and both indices; cellTime reads params and cellCount, so they are
     * assigned before the cell loop.
     */
    private void updateParams() {
        this.cellCount = 0;
        this.firstCellTime = 0L;
        LocationInfo info = this.host.getInfo();
        long now = TimeUtils.getTimeWithOffset(info.getTimeZone());

        builder.setHourStep(this.getNoonHour());
        builder.setToday(weather.isCurrentLocal());
        builder.setMaxCellCount(this.settings.timeCellCount);
        // Rounding can yield 24 (for example 23.6 rounds to 24), which is clamped to 23 so the
        // hour stays within the day.
        int nowHour = Math.round(TimeUtils.getRealHourOfDay(now));
        if (nowHour == 24) {
            nowHour = 23;
        }
        builder.setNowHour(nowHour);
        this.params = builder.configure();

        if (Logger.enabled) {
            Logger.debug("ForecastTimeViewController", "updateParams: maxCellCount=%d, cellCount=%d", builder.getMaxCellCount(), this.params.getCellCount());
        }

        // Guards the layout: the configurator may not produce more cells than
        // settings.timeCellCount has room for.
        DeviceUtils.requireTrue(this.params.getCellCount() <= this.settings.timeCellCount, "Cell count can't be grater than max");
        this.cellCount = this.params.getCellCount();
        int hourStep = this.params.getForecastCellInterval();
        this.firstCellTime = this.params.getForecastStartHour();
        DeviceUtils.requireFalse(hourStep == 0, "Not initilized");
        this.cells = new ArrayList<>(this.cellCount);

        for (int i = 0; i < this.cellCount; ++i) {
            this.cells.add(new ForecastCell(this.cellTime(i)));
        }

        this.currentIndex = -1;
        if (this.weather.isCurrentLocal()) {
            long localNow = TimeUtils.getTimeWithOffset(this.weather.getTimeZone());
            int hour = TimeUtils.getHour(localNow);
            // Before noon the current cell is the first one.
            this.currentIndex = 0;
            if (hour >= this.getNoonHour()) {
                // For example, with a 2-hour step at local time 15.5, (15.5 - 12) / 2 = 1.75
                // truncates to index 1.
                this.currentIndex = (int) ((TimeUtils.getRealHourOfDay(localNow) - (float) this.getNoonHour()) / (float) hourStep);
            }
        }

        this.selectedIndex = -1;
        if (this.weather.getDayPart() == null && !this.weather.isLive()) {
            this.selectedIndex = this.indexForTime(TimeUtils.getRealHourOfDay(this.localMs));
        }
    }

    /**
     * Picks the day or night palette for the style, lets the style's own alpha and line color
     * override it when WidgetController is enabled, and applies the fixed selected color last so
     * that it wins.
     */
    private void applyColors(boolean selected, CellBuilder target) {
        ForecastDataFactory.ForecastData colors = ForecastDataFactory.create(this.style, this.nightMode);
        target.alpha = colors.alpha;
        target.color = colors.color;
        if (WidgetController.enabled) {
            target.alpha = this.style.alpha;
            target.color = this.style.lineColor;
        }

        if (selected) {
            target.alpha = 0.8F;
            target.color = 1146545;
        }

    }

    private void setOverlay(TextCell landscape, int index) {
        int current = this.currentIndex;
        long overlayTime;
        // Only cells after the current one pass a local time to the intent; the current and
        // earlier cells pass 0.
        if (index > current) {
            overlayTime = TimeUtils.toLocal(this.cells.get(index).millis, this.host.getInfo().getTimeZone());
            if (index == this.cellCount - 1) {
                // The last cell's time is moved to a fixed late time of its day.
                overlayTime = TimeUtils.setTimeOfDay(overlayTime, 23.983334F);
            }
        } else {
            overlayTime = 0L;
        }

        boolean highlighted;
        // highlighted is true when the index equals selectedIndex, or when it is the current cell
        // and nothing is selected.
        label22:
        {
            if (index != current || this.selectedIndex != -1) {
                highlighted = false;
                if (index != this.selectedIndex) {
                    break label22;
                }
            }

            highlighted = true;
        }

        if (this.overlayProvider != null) {
            landscape.clickIntent = this.overlayProvider.createPendingIntent(index, highlighted, this.host.getInfo(), overlayTime);
        }

    }

    private void bindCell(int index, TextCell landscape) {
        landscape.setLayout(this.settings.timeCellLayout);
        landscape.width = this.settings.cellWidth;
        int current = this.currentIndex;
        boolean selected = true;
        // A cell counts as selected only when it lies after the current cell and equals
        // selectedIndex.
        if (index <= current || this.selectedIndex != index) {
            selected = false;
        }

        this.applyColors(selected, landscape);
        landscape.backgroundAccent = selected;
        int background = R.drawable.widget_rect_background;
        // The first cell gets the rounded bottom-left corner only when there is no header, because
        // applyHeaderStyle gives that corner to the header.
        if (this.style.roundedEdges && index == 0 && !this.showsHeader) {
            background = R.drawable.widget_rect_background_left_bottom_rounded;
        } else if (this.style.roundedEdges && index == this.cellCount - 1) {
            background = R.drawable.widget_rect_background_right_bottom_rounded;
        }

        landscape.imageResId = background;
        landscape.setHeight(this.settings.cellHeight);
        boolean deviceTheme = this.style.theme == WidgetInfos.Theme.THEME_DEVICE;
        if (deviceTheme) {
            landscape.timeAccent = this.currentIndex == index;
        }

        if (!deviceTheme) {
            landscape.timeColor = this.style.fillColor;
            // For example, a background alpha of 0.3 gives min(0.7, 0.9) * 255 = 178.5, rounded to
            // 179 in the top byte; any alpha above 0.4 gives 128.
            float alpha = ForecastDataFactory.create(this.style, this.nightMode).alpha;
            // text color with an opacity derived from the background alpha
            landscape.secondaryColor = this.style.fillColor & 0xffffff | (alpha <= 0.4F ? Math.round(Math.min(1.0F - alpha, 0.9F) * 255.0F) : 128) << 24;
        }

        // temperatureUnit holds the icon set string resolved in WidgetStyle.
        landscape.iconName = this.style.temperatureUnit;
    }

    private void applyHeaderStyle(ExtraSectionCell headerStyle) {
        if (this.style.roundedEdges) {
            headerStyle.backgroundRes = R.drawable.widget_rect_background_left_bottom_rounded;
        } else {
            headerStyle.backgroundRes = R.drawable.widget_rect_background;
        }

        headerStyle.setReady(this.style.ready);
        // The night palette is set first; applyColors then runs with selected false, and its
        // values are what the header keeps.
        ForecastDataFactory.ForecastData colors = ForecastDataFactory.create(this.style, true);
        headerStyle.alpha = colors.alpha;
        headerStyle.color = colors.color;
        this.applyColors(false, headerStyle);
    }

    private int indexOfLabel(String iconName, boolean isNight) {
        // A null icon name yields -1 without asking the picker.
        return iconName == null ? -1 : this.labelMeasurer.iconCodeByName(iconName, isNight);
    }

    private String formatTime(float hours) {
        TimeFormatter formatter = TimeService.getFormatter();
        long time = TimeUtils.setTimeOfDay(TimeUtils.now(), hours);
        String text = formatter.format(time, false, true);
        // In 24-hour mode, an hour value of 24 is shown as "24:00" rather than as the next day's
        // midnight.
        if (formatter.is24Hour()) {
            if (hours == 24.0F) {
                text = "24:00";
            }
        } else {
            int hour = TimeUtils.getHour(time);
            // In 12-hour mode, a midnight hour is rebuilt from the hour text plus an AM/PM suffix.
            if (TimeUtils.getHour(time) == 0) {
                text = formatter.formatHour(time);
                if (hour < 12) {
                    text = text + " " + formatter.formatAmPm(time);
                } else {
                    text = text + ":00";
                }
            }
        }

        return text;
    }

    private String formatTemperature(float temperature) {
        String formatted = UnitSystemManager.formatAspect("temperature", temperature, false);
        String text = formatted;
        // The degree sign is appended only when the unit system does not show a plus sign.
        if (!UnitSystemManager.currentSystem().showPlusSign()) {
            text = formatted + "°";
        }

        return text;
    }

    private long cellTime(int index) {
        float timeZone = this.host.getInfo().getTimeZone();
        long dayStart = TimeUtils.getDayStart(this.localMs);
        ForecastConfig config = this.params;
        boolean currentLocal = this.weather.isCurrentLocal();
        // The cell hour comes from CellTimeCalc on the day of localMs. The last cell is pinned to
        // 23.99 hours, so it stays inside the same day, and the result is converted from the
        // location's local time to UTC.
        float hours = CellTimeCalc.getCellHour(index, config, currentLocal, this.host.getInfo());
        long time = TimeUtils.setTimeOfDay(dayStart, index == this.cellCount - 1 ? 23.99F : hours);

        return TimeUtils.toUtc(time, timeZone);
    }

    // Maps an hour of the day to the index of the cell that covers it.
    private int indexForTime(float hours) {
        if (hours >= 23.983334F) {
            return this.cellCount - 1;
        }
        // When the moment is not today, 24 hours are spread evenly over cellCount - 1 cells; for
        // example, 9.0 hours with 8 cells gives 9 / 24 * 7 = 2.625, which becomes index 2.
        if (!this.weather.isCurrentLocal()) {
            return (int) (hours / 24.0F * (float) (this.cellCount - 1));
        }
        long firstTime = this.firstCellTime;
        // Hours earlier than a start hour at or before noon map to the first cell.
        if (hours < (float) firstTime && firstTime <= this.getNoonHour()) {
            return 0;
        }
        // For example, with a start hour of 12, 8 cells, currentIndex 1 and 18.0 hours: progress =
        // 6 / 12 = 0.5, startIndex = 2, and (8 - 1 - 2) * 0.5 = 2.5 truncates to 2, giving index
        // 4.
        float progress = (hours - (float) firstTime) / (24.0F - (float) firstTime);
        int startIndex;
        if (hours > (float) this.getNoonHour()) {
            startIndex = this.currentIndex + 1;
        } else {
            startIndex = 1;
        }
        return (int) ((float) (this.cells.size() - 1 - startIndex) * progress) + startIndex;
    }

    /**
     * Passed to the configurator through setHourStep and used as the split point in updateParams
     * and indexForTime.
     */
    private int getNoonHour() {
        return 12;
    }

    private String temperatureLabel(int index) {
        float temperature = Float.NaN;
        // The current cell uses the live current temperature, left blank when the state carries
        // the alerts flag. Later cells, or all cells when the moment is not today, read the
        // forecast at the cell's time. Earlier cells stay NaN and return null.
        if (this.weather.isCurrentLocal() && index == this.currentIndex) {
            WeatherState state = this.host.getWeather().getCurrent().getWeatherData();
            float value = state.temperature.getValue();
            if (!state.hasAlertsFlag()) {
                temperature = value;
            }
        } else if (!this.weather.isCurrentLocal() || index >= this.currentIndex) {
            temperature = this.host.getWeather().getForecast().getTemperature(this.cells.get(index).millis);
        }

        if (Float.isNaN(temperature)) {
            return null;
        } else {
            return this.showPlaceholder ? "+25" : this.formatTemperature(temperature);
        }
    }

    private CharSequence timeLabel(int index) {
        int current = this.currentIndex;
        String label;
        // Cells before the current one show no time, and the current cell shows a dot.
        if (index < current && index > 0) {
            label = "";
        } else if (index == current) {
            label = "●";
        } else if (index == 0 && index < current) {
            label = "";
        } else {
            long localTime = TimeUtils.toLocal(this.cells.get(index).millis, this.host.getInfo().getTimeZone());
            TimeFormatter formatter = TimeService.getFormatter();
            long hour = TimeUtils.getHour(localTime);
            long labelTime = localTime;
            // A last cell falling in hour 23 shows "24:00" in 24-hour mode and otherwise shows the
            // following full hour.
            if (index == this.cellCount - 1) {
                if (hour == 23L) {
                    if (formatter.is24Hour()) {
                        label = "24:00";
                        return label;
                    }

                    // the last cell shows the following full hour
                    labelTime = TimeUtils.truncateToHour(localTime);
                    labelTime += 3600000L;
                }
            }

            label = formatter.format(labelTime);
        }

        return label;
    }

    /**
     * Reuses the shared sunPosition calculator; a cell is night when the sun's elevation at the
     * location is below zero at the cell's time.
     */
    private boolean isNightCell(int index) {
        LocationInfo info = this.host.getInfo();
        this.sunPosition.setTime(this.cells.get(index).millis);
        return this.sunPosition.getSunPosition(info.getEarthPosition()).elevation < 0.0D;
    }

    private List<WeatherPeriod> loadPeriods(Long startMs, Long endMs) {
        return this.host.getWeather().getForecast().getIntervalsBetween(startMs, endMs);
    }

    private void applyCellTime(int index, TextCell landscape) {
        landscape.timeText = this.timeLabel(index);
        // Only future cells other than the last can be shifted.
        if (index > this.currentIndex && index != this.cellCount - 1) {
            ForecastCell cell = this.cells.get(index);
            long cellTime = cell.millis;
            WeatherPeriod period = this.findCellData(index);
            if (period != null) {
                WeatherState state = period.getData();
                // Shifting applies only to clear or fair periods that start after the cell's time.
                if (!state.sky.getClouds().isClear() && !state.sky.getClouds().isFair()) {
                    return;
                }

                long periodStart = period.getStart();
                if (periodStart <= cellTime) {
                    return;
                }

                // Writing the period start into the shared cell changes the time that
                // temperatureLabel, bindPrecipitation and setOverlay later use for this cell,
                // which is why populateCell and refresh call them after this method.
                cell.millis = periodStart;
                landscape.timeText = this.formatTime(TimeUtils.getRealHourOfDay(TimeUtils.toLocal(periodStart, this.host.getInfo().getTimeZone())));
            }
        }

    }

    private void bindPrecipitation(TextCell landscape, int index) {
        int current = this.currentIndex;
        boolean isCurrent;
        if (index == current) {
            isCurrent = true;
        } else {
            isCurrent = false;
        }

        // Cells before the current one get no icon. A null period or icon name also leaves the
        // icon unset.
        if (index >= current) {
            boolean isNight = this.isNightCell(index);
            String iconName;
            // The current cell of today's moment takes its icon from live weather; other cells
            // take it from their forecast period.
            if (this.weather.isCurrentLocal() && isCurrent) {
                iconName = this.labelMeasurer.iconNameFor(this.host.getWeather().getCurrent().getWeatherData());
            } else {
                WeatherPeriod period = this.findCellData(index);
                if (period == null) {
                    return;
                }

                iconName = this.labelMeasurer.iconNameFor(period.getData());
            }

            if (iconName == null) {
                return;
            }

            int iconIndex = this.indexOfLabel(iconName, isNight);
            landscape.iconIndex = this.iconBaseId + iconIndex;
        }

    }

    private WeatherPeriod findCellData(int index) {
        return this.intervalResolver.findWeatherIntervalForCell(this.cells, index);
    }

    private void populateCell(int index, TextCell landscape) {
        // Cells before the current one keep only what bindCell set.
        if (index >= this.currentIndex) {
            this.applyCellTime(index, landscape);
            landscape.secondaryText = this.temperatureLabel(index);
            this.bindPrecipitation(landscape, index);
        }
    }


    public void setSettings(CellLayoutSpec settings) {
        this.settings = settings;
    }

    /**
     * Each call appends a full set of cells to view, so repeated calls add cells again rather than
     * replacing them.
     */
    public void refresh() {
        this.iconBaseId = IconResources.INSTANCE.getFirstIconId();
        this.localMs = this.weather.getLocalMs();
        this.updateParams();
        // The header, when shown, is added before the hourly cells.
        if (this.showsHeader) {
            ExtraSectionCell headerBuilder = new ExtraSectionCell();
            headerBuilder.setDeviceTheme(this.style.theme == WidgetInfos.Theme.THEME_DEVICE);
            this.applyHeaderStyle(headerBuilder);
            headerBuilder.setClickProvider(this.header);
            this.view.add(headerBuilder);
        }

        int count = this.cellCount;

        for (int index = 0; index < count; ++index) {
            TextCell landscape = new TextCell();
            landscape.deviceTheme = this.style.theme == WidgetInfos.Theme.THEME_DEVICE;
            this.bindCell(index, landscape);
            this.populateCell(index, landscape);
            // Click intents are attached only from the current cell onward, and only when overlay
            // is enabled.
            if (index >= this.currentIndex && this.hasOverlay) {
                this.setOverlay(landscape, index);
            }

            this.view.add(landscape);
        }

    }

    public boolean isShowsHeader() {
        return this.showsHeader;
    }

    public void setView(ForecastRowsBuilder view) {
        this.view = view;
    }

    public void setHeaderProvider(ForecastWidgetHost header) {
        this.header = header;
    }

    public void setHasOverlay(boolean hasOverlay) {
        this.hasOverlay = hasOverlay;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public void setShowsHeader(boolean showsHeader) {
        this.showsHeader = showsHeader;
    }

    public void setOverlayProvider(ForecastModel overlayProvider) {
        this.overlayProvider = overlayProvider;
    }

    public void setStyle(WidgetStyle style) {
        this.style = style;
    }
}
