/*
 * Shows a holiday badge: a picture with a day count in the days around a yearly holiday date, and
 * the year number alone on the first day of the year. updateDate recomputes everything from the
 * moment model. It runs at construction, on every full moment change and on every season change,
 * and it fires BadgeEvent only when the active state flips. onUpdate then lays out the picture and
 * the label according to which of them is visible.
 */
package app.badges

import app.location2.LocationInfo
import app.moment.MomentDelta
import app.text.TextField
import app.text.TextFieldFactory
import app.time.CalendarFactory
import app.time.TimeUtils
import app.track.TextFormat
import xd.YoGlView
import landscape.YoStage
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.TextureDisplayObject

class HolidayBadge(private val view: YoGlView) : EventfulScene() {

    /**
     * Cached ready state, compared in updateDate so that BadgeEvent is dispatched only on a
     * change.
     */
    private var active: Boolean = false

    private val timeListener: ObjectEventListener<Any?>
    private val modelListener: ObjectEventListener<DeltaEvent>
    private val holyText: TextureDisplayObject
    private val countLabel: TextField
    private val labelSize: Float

    init {
        modelListener = object : ObjectEventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                // Partial moment changes are ignored; only a delta flagged allChanged triggers a
                // recount.
                if ((value.delta as MomentDelta).allChanged) {
                    updateDate()
                }
            }
        }
        timeListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                updateDate()
            }
        }
        val atlas = YoStage.getInstance().uiAtlas
        holyText = TextureDisplayObject(atlas.findRegion("holy"))
        addChild(holyText)
        val uiFactory = view.getScreen().requireStage().getUiManager().fontManager
        val tf = TextFieldFactory.createTextFieldWithDefaultManager(uiFactory.getDefaultFontStyle())
        tf.setText("?")
        tf.alignment = 0
        val format = TextFormat(0x888888, 0.8f)
        format.outlineWidth = 2f
        format.shadowWidth = 2f
        tf.setFormat(format)
        addChild(tf)
        countLabel = tf
        // Scales the picture to label height × 0.89 / 0.8, so a label height of 20 gives a picture
        // height of 22.25.
        labelSize = countLabel.height * 0.89f
        val scale = labelSize / (holyText.height * 0.8f)
        holyText.setScaleX(scale)
        holyText.setScaleY(scale)
        val model = view.getModel().momentModel
        model.deltaEvent.add(modelListener)
        model.seasonModel.onChange.add(timeListener)
        updateDate()
    }

    private fun updateDate() {
        val model = view.getModel().momentModel
        val moment = model.moment.getLocalTime()
        val moment2 = moment
        val calendar = CalendarFactory.create()
        calendar.clear()
        calendar.setTimeInMillis(moment)
        // Keeps the year of the local moment but pins two calendar fields to a fixed holiday date;
        // isNewYearHoliday picks a second date instead.
        calendar.set(2, 11)
        calendar.set(5, 24)
        if (model.location.getInfo().isNewYearHoliday()) {
            calendar.set(2, 11)
            calendar.set(5, 31)
        }
        val moment3 = calendar.getTimeInMillis()
        // year holds the day of the month here; day 1 together with month 0 marks
        // noCelebrationDay.
        val year = TimeUtils.getDayOfMonth(moment2)
        val noCelebrationDay = (year == 1) && (TimeUtils.getMonth(moment2) == 0)
        val days = TimeUtils.daysBetween(moment3, moment2)
        // Active for days from -1 to 7. With days 3 the picture and "3" show; with days 0 or -1
        // the picture shows without a number; with days 8 the badge turns inactive.
        val countdown = ((days >= -1) && (days <= 7))
        if (active != (countdown || noCelebrationDay)) {
            active = countdown || noCelebrationDay
            events.dispatch(BadgeEvent(this))
        }
        // On noCelebrationDay the picture is hidden and the label shows the year number instead.
        holyText.setVisible(countdown && !noCelebrationDay)
        val numericDaysLeft = (1 <= days && days < 8) || noCelebrationDay
        countLabel.setVisible(numericDaysLeft)
        if (numericDaysLeft) {
            if (noCelebrationDay) {
                countLabel.setText(TimeUtils.getYear(moment2).toString())
            } else {
                countLabel.setText("" + days)
            }
        }
        // Requests a relayout so that onUpdate repositions the label for its new visibility.
        invalidate()
    }

    override fun isReady(): Boolean {
        return active
    }

    override fun doDispose() {
        val model = view.getModel().momentModel
        model.seasonModel.onChange.remove(timeListener)
        model.deltaEvent.remove(modelListener)
        super.doDispose()
    }

    override fun onUpdate() {
        holyText.setX(0f)
        holyText.setY(0f)
        if (holyText.isVisible()) {
            // The label is centred on 45% of the picture width and raised by 20% of the picture
            // height.
            countLabel.setX(holyText.width * 0.45f - countLabel.getWidth() / 2)
            countLabel.setY(-holyText.height * 0.2f)
            setContentSize(holyText.width, holyText.height)
        } else {
            // Without the picture, the label alone sets the content size, inset by 4 UI scale
            // units.
            val stage = requireStage()
            val size = stage.getUiManager().scale
            countLabel.setX(size * 4)
            countLabel.setY(0f)
            setContentSize(countLabel.width, countLabel.height)
        }
    }

    companion object
}

/**
 * Whether the location's main winter holiday is New Year rather than Christmas: the countries
 * LocationInfo keeps the legacy landscape for (Russia, Ukraine, Belarus, Montenegro, Serbia and
 * Kazakhstan), by their country ids. No info counts as Christmas.
 */
private fun LocationInfo?.isNewYearHoliday(): Boolean {
    if (this == null) return false
    return locationId in NEW_YEAR_COUNTRY_IDS
}

private val NEW_YEAR_COUNTRY_IDS = setOf("2017370", "690791", "630336", "3194884", "6290252", "1522867")
