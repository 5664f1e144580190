/*
 * Renders a horizontal row of forecast cells into a notification's RemoteViews. update drives the
 * work. It takes the moment's local time and lays out the cells with ForecastTimeLineConfigurator.
 * For each cell it then fills icon data, hour label, temperature, an optional sky background and a
 * click intent. Last, it decides whether a full-version offer replaces the row. The per-cell
 * methods share cells, times, cellLayout, currentIndex and currentTime, so buildCells must run
 * before them. The CellIntervalResolver gets forecast intervals through queryRange.
 */
package weather.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import astro.SolarPositionCalc;

import pelbevik.IconResources;

import app.locale.LocaleManager;

import app.location2.Location3;
import app.location2.LocationInfo;

import app.analytics.Logger;

import app.settings2.NotificationOptions;

import widget2.RemoteViewUtils;

import res.ColorRes;
import res.IdRes;
import res.LayoutIds;

import app.store.StoreLauncher;

import app.time.Moment;
import app.time.TimeFormatter;
import app.time.TimeService;
import app.time.TimeUtils;

import forecast2.CellIntervalResolver;
import forecast2.ForecastCell;
import forecast2.ForecastConfig;
import forecast2.ForecastTimeLineConfigurator;

import app.core.UnitSystemManager;

import app.util.ContextUtils;
import app.util.PendingIntents;
import app.util.ContextUtils.ThemeAttributes;

import app.weather.ForecastWeather;

import app.weather2.WeatherIconCodes;
import app.weather2.WeatherIconPicker;
import app.weather2.WeatherPeriod;
import app.weather2.WeatherState;

import app.widget.forecast.ForecastModel;

import yo.app.R;

import java.util.ArrayList;
import java.util.List;

public class TimeBarWidget {
  public static String TAG = "ForecastTimeBarView";

  private ThemeAttributes colors;
  private CellIntervalResolver sorter;
  private long currentTime;
  private Context context;
  private SolarPositionCalc sunPosition;
  private WeatherIconPicker formatter;
  private WidgetStyle layout;
  /**
   * Stays -1 until setWidth is called; update divides it by the cell width to cap the cell count,
   * so setWidth must come first.
   */
  private int width = -1;
  private List times;
  private ForecastConfig cellLayout;
  private ForecastModel listener;
  private Moment timeline;
  private Location3 model;
  private CellData[] cells;
  /**
   * Icon tint from IconResources, added to each resolved icon id in updateCellData.
   */
  private int offset;
  private boolean limited;
  private int nowIndex = -1;
  private boolean hasCurrent;
  /**
   * Index of the cell holding the present when the moment is current local, otherwise -1; cells
   * before it count as past.
   */
  private int currentIndex = -1;
  private int pendingIndex = -1;
  private boolean timeBarVisible = true;
  private boolean cellsVisible = true;
  private boolean gradientEnabled;

  public TimeBarWidget(Context context, Moment moment, Location3 locationModel, WidgetStyle layout, ForecastModel listener) {
    this.context = context;
    this.timeline = moment;
    this.model = locationModel;
    this.sunPosition = new SolarPositionCalc();
    this.sorter = new CellIntervalResolver();
    // The resolver asks for forecast intervals by time range, and these are answered from the
    // location's forecast.
    this.sorter.setWeatherIntervalsProvider((start, end) -> queryRange(start, end));
    this.listener = listener;
    this.formatter = new WeatherIconPicker();
    this.layout = layout;
  }

  private void updateCellIcons() {
    // A limited widget without a visible bar leaves its icons unset.
    if (!isTimeBarVisible()) return;

    String iconSet = layout.iconSet;

    for (int i = 0; i < cells.length; i++) {
      CellData cell = cells[i];
      int iconId = cell.index;
      // Cells left at -1 by updateCellData, such as past cells or cells without an interval, get
      // no icon.
      boolean visible = iconId != -1;
      RemoteViews views = cell.views;
      if (views == null || !visible) continue;
      views.setViewVisibility(R.id.i, View.VISIBLE);
      IconResources.INSTANCE.applyIconSet(views, R.id.i, iconSet, iconId);
      // Scales opacity from the range 0..1 to 0..255; 0.5 gives 127.
      int alpha = (int) (cell.alpha * 255f);

      RemoteViewUtils.setViewImageAlpha(views, R.id.i, alpha);
    }
  }

  private void buildCells() {
    // Reset so that a non-current moment keeps -1 from this run.
    currentIndex = -1;
    float timeZone = timeline.getTimeZone();
    long localTime = TimeUtils.getTimeWithOffset(timeZone);

    long hours = TimeUtils.getHour(localTime);
    int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
    // Example: width 600 and cell width 60 give 10, which is capped to 9 cells.
    int maxCells = Math.min(9, width / cellWidth);
    ForecastTimeLineConfigurator builder = new ForecastTimeLineConfigurator();
    builder.setMaxCellCount(maxCells);
    int hour = Math.round(TimeUtils.getRealHourOfDay(localTime));
    // Rounding 23.6 yields 24, which is pulled back to 23 so it stays a valid hour.
    if (hour == 24) hour--;
    builder.setNowHour(hour);
    builder.setToday(timeline.isCurrentLocal());
    builder.setHourStep(getSpanHours());
    cellLayout = builder.configure();
    int topMargin = cellLayout.getTopMargin();
    if (timeline.isCurrentLocal()) {
      currentIndex = 0;
      // Up to hour 12 the present is cell 0. After that, it is the hours past 12 divided by the
      // layout's top margin, truncated: 18.5 with margin 3 gives 2.
      if (hours > getSpanHours()) {
        currentIndex = (int) ((TimeUtils.getRealHourOfDay(localTime) - getSpanHours()) / topMargin);
      }
    }
    // The cell count comes from the configured layout's left margin, not from maxCells directly.
    cells = new CellData[cellLayout.getLeftMargin()];
    times = new ArrayList(cells.length);
    for (int index = 0; index < cells.length; index++) {
      CellData cell = new CellData();
      long time = timeForCell(index);
      times.add(new ForecastCell(time));
      // Stores the cell's local hour, which setTimeText, setCellClickIntent and the precipitation
      // step in updateCellData later read or overwrite.
      cell.hour = TimeUtils.getHour(TimeUtils.fromLocal(time, timeZone));
      cells[index] = cell;
    }
  }

  private void updateNowIndex() {
    nowIndex = -1;
    // Only a timeline that has no day part and is not live gets a now index, placed in proportion
    // by indexForHour.
    if (timeline.getDayPart() == null && !timeline.isLive()) {
      float hour = TimeUtils.getRealHourOfDay(currentTime);
      nowIndex = indexForHour(hour);
    }
  }

  private void setCellClickIntent(RemoteViews views, int index) {
    // Past cells get no click action, and no cell gets one when cellsVisible is false.
    if (index < currentIndex) return;
    if (!cellsVisible) return;
    long time = 0L;
    // The current cell opens with time 0; later cells pass the cell's hour on the truncated day.
    if (index > currentIndex) {
      long dayStart = TimeUtils.truncateToDay(currentTime);
      float hour = cells[index].hour;
      // The last cell's hour 24 would fall on the next day, so one minute (1/60 hour) is
      // subtracted, which gives 23:59.
      if (index == cells.length - 1) hour -= 0.016666668f;
      // 3.6E6 is the number of milliseconds in an hour; hour 15.5 adds 55,800,000 ms.
      time = dayStart + (long) (hour * 3.6E6f);
    }
    PendingIntent intent = listener.createPendingIntent(index, false, model.getPendingInfo(), time);
    views.setOnClickPendingIntent(R.id.cell, intent);
  }

  private void buildCell(RemoteViews parent, CellData cell, int index) {
    RemoteViews views = new RemoteViews(context.getPackageName(), layout.rowLayoutId);
    // Runs first because it sets cell.state, which the sky colors use. It may also rewrite
    // cell.hour, which setTimeText and setCellClickIntent then read.
    updateCellData(views, index);
    setTimeText(views, index);
    setTemperatureText(views, index);
    if (gradientEnabled) {
      addBackgroundOverlay(views, cell, index, currentIndex);
    }
    TimeUtils.getRealHourOfDay(currentTime);
    applyCellColor(views);
    setCellClickIntent(views, index);
    this.cells[index].views = views;
    parent.addView(R.id.timeBar_row, views);
  }

  private void addBackgroundOverlay(RemoteViews views, CellData cell, int index, int currentIndex) {
    RemoteViews background = buildBackgroundViews(index, currentIndex);
    // Clears the holder so the new sky layer replaces any earlier one instead of stacking on it.
    views.removeAllViews(R.id.background_holder);
    views.addView(R.id.background_holder, background);
  }

  private void setTemperatureText(RemoteViews views, int index) {
    float temperature = Float.NaN;
    // The current cell shows live current weather, hidden when that weather carries an alerts
    // flag; past cells keep NaN and so show no text.
    if (timeline.isCurrentLocal() && index == currentIndex) {
      WeatherState weather = model.locationLoader.getCurrentWeather().getWeatherData();
      temperature = weather.temperature.getValue();
      if (weather.hasAlertsFlag()) temperature = Float.NaN;
    } else if (!timeline.isCurrentLocal() || index >= currentIndex) {
      long time = timeForCell(index);
      temperature = model.locationLoader.getForecast().getInterpolatedValue(time);
    }
    boolean hasData = !Float.isNaN(temperature);
    // INVISIBLE rather than GONE keeps the text's space, so the cells stay aligned.
    if (!isTimeBarVisible() || !hasData) {
      views.setViewVisibility(R.id.t, View.INVISIBLE);
    } else {
      String format = formatTemperature(temperature);
      views.setTextViewText(R.id.t, format);
      Integer textColor = layout.textColor;
      if (textColor != null) views.setTextColor(R.id.t, textColor);
      views.setViewVisibility(R.id.t, View.VISIBLE);
    }
  }

  private void setTimeText(RemoteViews views, int index) {
    float hour = cells[index].hour;
    String hourLabel = formatHourLabel(hour);
    // Past cells other than the first lose their label.
    if (index < currentIndex && index > 0) {
      hourLabel = "";
    }
    // For a current-local timeline, past cells return here, which leaves the time view as the
    // layout defines it.
    if (index < currentIndex && timeline.isCurrentLocal()) {
      return;
    }
    Integer textColor = layout.textColor;
    boolean dayNight = Build.VERSION.SDK_INT >= 31;
    if (index == currentIndex) {
      // The present cell shows a bullet in the current color, or in the theme accent on API 31 and
      // above.
      hourLabel = "●";
      textColor = layout.currentColor;
      if (dayNight) textColor = colors.getAccentColor();
    }
    views.setViewVisibility(R.id.time, "".equals(hourLabel) ? View.GONE : View.VISIBLE);
    views.setTextViewText(R.id.time, hourLabel);
    if (textColor != null) {
      int alpha = dayNight ? 0xFF : 0x80;
      // Replaces the color's alpha byte: opaque on API 31 and above, 0x80 below that, so
      // 0xFF336699 becomes 0x80336699 on older APIs.
      views.setTextColor(R.id.time, textColor & 0xFFFFFF | alpha << 24);
    }
  }

  private int indexForHour(float hour) {
    // Maps an hour onto the cells in proportion over 25 hours; hour 12 with 9 cells gives 4.32,
    // truncated to 4.
    return (int) (hour / 25f * (float) cells.length);
  }

  private int resolveIconId(String iconName, boolean isNight) {
    if (iconName == null) return -1;
    return formatter.iconCodeByName(iconName, isNight);
  }

  private String formatHourLabel(float hour) {
    TimeFormatter timeFormat = TimeService.getFormatter();
    long now = TimeUtils.getNow();
    long timeMs;
    // Rounds the hour up, so 23.2 counts as 24 and gets the midnight label.
    int hourInt = (int) Math.round(Math.ceil(hour));
    if (hourInt == 24) {
      // In 24-hour format, midnight is written as 24:00; otherwise the next day's start is
      // formatted.
      if (timeFormat.is24HourFormat()) {
        return "24:00";
      } else {
        timeMs = TimeUtils.getDayStart(now) + (long) 86400000;
      }
    } else {
      // Any other hour formats the time that many hours after now.
      timeMs = TimeUtils.addHours(now, hour);
    }
    return timeFormat.format(timeMs);
  }

  private String formatTemperature(float temperature) {
    String temp = UnitSystemManager.formatAspect("temperature", temperature, false);
    // Adds a degree sign unless the unit system shows a plus sign.
    if (!UnitSystemManager.currentSystem().showPlusSign()) temp += "°";
    return temp;
  }

  private SkyResources buildSkyResources(int index, int currentIndex) {
    // Past cells and the current cell take the top color from the current cell, and past cells
    // take the bottom color from it too. Otherwise the top color comes from the previous cell, or
    // from cell 0 for the first cell.
    boolean isPast = index < currentIndex;
    boolean isFirst = index == 0;
    boolean isLast = index == currentIndex;
    int bottomIndex = isPast ? currentIndex : index;
    int topIndex = isPast || isLast ? currentIndex : isFirst ? 0 : index - 1;
    int bottomColor = colorForCell(bottomIndex);
    int topColor = colorForCell(topIndex);
    SkyResources resources = new SkyResources();
    // Both branches use the same opaque drawable; only the top color can differ.
    if (topColor == bottomColor) {
      resources.topColor = bottomColor;
      resources.topResource = R.drawable.sky_opaque;
    } else {
      resources.topResource = R.drawable.sky_opaque;
      resources.topColor = topColor;
    }
    resources.bottomColor = bottomColor;
    resources.bottomResource = R.drawable.sky_opaque;
    return resources;
  }

  private static void applySkyLayerTop(RemoteViews views, SkyResources res) {
    views.setImageViewResource(IdRes.skyTop, res.topResource);
    RemoteViewUtils.setViewOpaqueColorFilter(views, IdRes.skyTop, res.topColor);
    views.setImageViewResource(IdRes.skyBottom, res.bottomResource);
    RemoteViewUtils.setViewOpaqueColorFilter(views, IdRes.skyBottom, res.bottomColor);
  }

  private static void applySkyLayerBottom(RemoteViews views, SkyResources res) {
    views.setImageViewResource(IdRes.gradientTop, res.topResource);
    RemoteViewUtils.setViewOpaqueColorFilter(views, IdRes.gradientTop, res.topColor);
    views.setImageViewResource(IdRes.gradientBottom, res.bottomResource);
    RemoteViewUtils.setViewOpaqueColorFilter(views, IdRes.gradientBottom, res.bottomColor);
  }

  private SkyResources buildSkyGradients(int index, int currentIndex) {
    boolean isPast = index < currentIndex;
    boolean isFirst = index == 0;
    boolean isLast = index == cells.length - 1;
    boolean isCurrent = index == currentIndex;
    // Follows the same index rules as buildSkyResources. It adds a gradient index toward the next
    // cell, and the last cell uses itself.
    int bottomIndex = isPast || isCurrent ? currentIndex : index;
    int topIndex = isPast || isCurrent ? currentIndex : (isFirst ? 0 : index - 1);
    int bottomColor = colorForCell(bottomIndex);
    int topColor = colorForCell(topIndex);
    int gradientIndex = isLast ? (cells.length - 1) : (isPast ? currentIndex : index + 1);
    int gradientColor = colorForCell(gradientIndex);
    SkyResources resources = new SkyResources();
    // A gradient layer is set only where the neighboring color differs; otherwise the field stays
    // at the -1 set by the constructor.
    if (topColor != bottomColor) {
      resources.topColor = bottomColor;
      resources.topResource = R.drawable.sky_semi_transp_opaque_gradient;
    }
    if (gradientColor != bottomColor) {
      resources.bottomColor = gradientColor;
      resources.bottomResource = R.drawable.sky_trasp_semi_transp_gradient;
    }
    return resources;
  }

  private PendingIntent createPurchaseIntent() {
    Intent intent = StoreLauncher.getStoreIntent(getContext(), 2);
    // 134217728 is PendingIntent.FLAG_UPDATE_CURRENT, so an existing matching intent gets its
    // extras replaced.
    return PendingIntents.getActivity2(getContext(), 31, intent, 134217728);
  }

  private int colorForCell(int index) {
    WeatherState weather = cells[index].state;
    // Cells with no weather state use the tier 1 colors.
    int state = weather == null ? 1 : WeatherColors.stateOf(weather);
    boolean isNight = isNight(index);
    return WeatherColors.colorFor(state, isNight);
  }

  private boolean isNight(int index) {
    LocationInfo info = model.getPendingInfo();
    long time = timeForCell(index);
    sunPosition.setTime(time);
    // Night means the sun is below the horizon at the cell's time and the location's position.
    return sunPosition.getSunPosition(info.getPosition()).elevation < 0.0;
  }

  private long timeForCell(int index) {
    // The location's getScaleFactor serves as the time zone offset for the UTC conversion.
    float timeZone = model.getPendingInfo().getScaleFactor();
    long dayStart = TimeUtils.truncateToDay(currentTime);
    ForecastConfig formatter = cellLayout;
    boolean isCurrent = timeline.isCurrentLocal();
    LocationInfo info = model.getPendingInfo();
    float hour = hourForIndex(index, formatter, isCurrent, info);
    // The last cell is pinned to 23.99 so its time stays on the same day.
    if (index == cellLayout.getLeftMargin() - 1) {
      hour = 23.99f;
    }
    // A zero day start gives time 0 without any conversion.
    if (dayStart == 0L) {
      return 0L;
    }
    return TimeUtils.toUtc(TimeUtils.addHours(dayStart, hour), timeZone);
  }

  private List queryRange(Long start, Long end) {
    return model.locationLoader.getForecast().getIntervalsBetween(start, end);
  }

  private void updateCellData(RemoteViews views, int index) {
    boolean isCurrent = index == currentIndex;
    CellIntervalResolver sorter = this.sorter;
    WeatherIconPicker formatter = this.formatter;
    // Past cells keep their default data: no state and icon -1.
    if (index < currentIndex) return;
    boolean isNight = isNight(index);
    CellData cell = this.cells[index];
    WeatherState weather;
    String iconName;
    boolean hasOverlay = false;
    // The present cell of a current-local timeline uses current weather; every other cell takes
    // the interval that the resolver assigns to it.
    if (timeline.isCurrentLocal() && isCurrent) {
      weather = model.locationLoader.getCurrentWeather().getWeatherData();
      iconName = formatter.iconNameFor(weather);
    } else {
      ForecastWeather forecast = model.locationLoader.getForecast();
      long cellTime = ((ForecastCell) times.get(index)).millis;
      WeatherPeriod interval = sorter.findWeatherIntervalForCell(times, index);
      boolean isLastCell = index == this.cells.length - 1;
      // The last cell reads the interval at its own time and is labeled hour 24.
      if (isLastCell) {
        interval = forecast.getIntervalAt(cellTime);
        cell.hour = 24f;
      }
      // Without an interval, the cell keeps index -1 and shows no icon.
      if (interval == null) return;
      weather = interval.getData();
      hasOverlay = weather.sky.getPrecipitation().isPrecipitating();
      iconName = formatter.iconNameFor(weather);
      boolean hasPrecipitation = weather.sky.getPrecipitation().isRain() || weather.sky.getPrecipitation().isSnow();
      long startTime = interval.getStart();
      // When a rain or snow interval starts after the cell's time, the label hour moves to that
      // start: a 15:00 cell with rain from 16:20 gets hour 16.33.
      if (!isLastCell && hasPrecipitation && startTime > cellTime) {
        cell.hour = TimeUtils.getRealHourOfDay(TimeUtils.fromLocal(startTime, model.getPendingInfo().getScaleFactor()));
      }
    }
    cell.state = weather;
    if (iconName == null) return;
    int iconId = formatter.iconCodeByName(iconName, isNight);
    // Precipitation icons fade according to precipitation density; all other icons stay fully
    // opaque.
    float iconOpacity = WeatherIconCodes.isPrecipitation(iconId) ? WeatherIconCodes.mapOpacity(weather.sky.getPrecipitation().getEffectiveDensity()) : 1f;
    iconId = resolveIconId(iconName, isNight);
    // Stored with the tint offset added, and updateCellIcons passes this value to the icon set.
    cell.index = offset + iconId;
    cell.hasOverlay = hasOverlay;
    cell.alpha = iconOpacity;
  }

  public static int getSpanHours() {
    return 12;
  }

  public void setLimited(boolean limited) {
    this.limited = limited;
  }

  /**
   * Unlimited widgets always show the bar; limited ones show it only when there is a current cell
   * and timeBarVisible is set.
   */
  private boolean isTimeBarVisible() {
    return !limited || (hasCurrent && timeBarVisible);
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void update(RemoteViews views) {
    // Refreshed on each update because it shifts every icon id.
    this.offset = IconResources.INSTANCE.getTint();
    currentTime = timeline.getLocalMs();
    long t0 = System.currentTimeMillis();
    // Clears the previous cells because buildCell appends to the row.
    views.removeAllViews(R.id.timeBar_row);
    buildCells();
    updateNowIndex();
    hasCurrent = (currentIndex >= 0);
    // The accent color is loaded only on API 31 and above, and setTimeText reads it only under the
    // same check.
    if (Build.VERSION.SDK_INT >= 31) {
      colors = ContextUtils.obtainThemeAttributes(context, android.R.style.Theme_DeviceDefault_DayNight,
        new int[] {android.R.attr.colorAccent});
    }
    for (int index = 0; index < cells.length; index++) {
      buildCell(views, this.cells[index], index);
    }
    updateCellIcons();
    // For a limited widget this is the opposite of isTimeBarVisible.
    boolean showOffer = limited && (!hasCurrent || !timeBarVisible);
    views.setViewVisibility(R.id.offer, showOffer ? View.VISIBLE : View.GONE);
    if (showOffer) {
      views.setTextViewText(R.id.text, LocaleManager.getString("Available in Full Version"));
      views.setOnClickPendingIntent(R.id.text, createPurchaseIntent());
      Integer textColor = this.layout.textColor;
      if (textColor != null) views.setTextColor(R.id.text, textColor);
      Integer backgroundColor = layout.backgroundColor;
      if (backgroundColor != null) {
        RemoteViewUtils.setViewBackgroundColor(views, R.id.offer_background, backgroundColor);
      }
      RemoteViewUtils.setViewVisible(views, R.id.purchase_text, true);
      views.setTextViewText(R.id.purchase_text, LocaleManager.getString("Buy now!"));
      views.setOnClickPendingIntent(R.id.purchase_text, createPurchaseIntent());
      String theme = NotificationOptions.theme;
      // The default theme keeps the layout's purchase text color, and night uses its own color.
      if (!theme.equals("default")) {
        int color = ContextCompat.getColor(context, ColorRes.purchaseText);
        if (theme.equals("night")) {
          color = ContextCompat.getColor(context, ColorRes.purchaseTextNight);
        }
        views.setTextColor(R.id.purchase_text, color);
      }
    }
    // INVISIBLE keeps the row's space in the layout.
    int visibility = showOffer ? View.INVISIBLE : View.VISIBLE;
    views.setViewVisibility(R.id.timeBar_row, visibility);
    // Rebuilds cells and times with new CellData objects that hold no views or states.
    buildCells();
    if (Logger.enabled) {
      Logger.info(TAG, "update: finished in %d ms", System.currentTimeMillis() - t0);
    }
  }

  public Context getContext() {
    return context;
  }

  protected RemoteViews buildBackgroundViews(int index, int currentIndex) {
    RemoteViews background = new RemoteViews(context.getPackageName(), LayoutIds.skyBackground);
    SkyResources base = buildSkyResources(index, currentIndex);
    SkyResources gradients = buildSkyGradients(index, currentIndex);
    applySkyLayerTop(background, base);
    if (gradients != null) {
      applySkyLayerBottom(background, gradients);
    }
    return background;
  }

  /**
   * Non-current timelines spread cells evenly over 24 hours: with 9 cells, index 4 is 4 / 8 * 24 =
   * 12. Current timelines start at the present hour and end at 24, and the cells between start at
   * the right margin and step by the top margin: right margin 12 and top margin 3 put index 2 at
   * 15.
   */
  public static float hourForIndex(int index, ForecastConfig cellLayout, boolean isCurrentTime, LocationInfo info) {
    if (!isCurrentTime) {
      return (float) index / (float) (cellLayout.getLeftMargin() - 1) * 24f;
    }
    if (index == 0) {
      long localTimeMs = TimeUtils.getTimeWithOffset(info.getScaleFactor());
      return TimeUtils.getRealHourOfDay(localTimeMs);
    }

    if (index == cellLayout.getLeftMargin() - 1) {
      return 24f;
    }

    int spanHours = cellLayout.getRightMargin();
    return (float) spanHours + (index - 1) * cellLayout.getTopMargin();
  }

  /**
   * A value of -1 in any field means it is not set.
   */
  private static class SkyResources {
    public int topColor;
    public int topResource;
    public int bottomColor;
    public int bottomResource;

    public SkyResources() {
      int m1 = -1;
      this.topColor = m1;
      this.topResource = m1;
      this.bottomColor = m1;
      this.bottomResource = m1;
    }
  }

  protected void applyCellColor(RemoteViews views) {
    Integer backgroundColor = this.layout.backgroundColor;
    if (backgroundColor != null) {
      RemoteViewUtils.setViewBackgroundColor(views, R.id.cell, backgroundColor);
    }
  }

  /**
   * index holds the tinted icon id, or -1 for no icon; hour is the label hour, which
   * updateCellData may move.
   */
  private static class CellData {
    public WeatherState state;
    public boolean hasOverlay;
    public RemoteViews views;
    public int index = -1;
    public float cachedTemp = Float.NaN;
    public float hour = 0.0F;
    public String label = "";
    public float alpha = 1f;

    public CellData() {
    }
  }
}
