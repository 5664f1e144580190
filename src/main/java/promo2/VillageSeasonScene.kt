/*
 * Plays a scripted village promo. It fixes the clock, loads the village landscape for the
 * configured season with a zoomed transform and stored weather, then advances the moment's local
 * time frame by frame through a phase machine. updateFrame moves through phase 0 (select the
 * season track), phase 1 (an optional wait and zoom), phase 2 (time advance at a rate set by the
 * hour) and phase 3 (a hold, then finish). A finger sprite placed over the time bar fades in and
 * out by elapsed play time, and the HUD fades out in summer. Times are handled as hours since
 * seasonOriginMs, the start of the local day captured after loading.
 */
package promo2

import landscape4.LandscapeEvents
import landscape.YoStage
import graphics.math.Vec2
import rs.core.print
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.TextureDisplayObject
import app.time.DelayTimer
import app.time.TimeUtils
import chart.temperature.TimeBar
import runtime.Clock
import debug.DebugFlags
import util.Interpolation
import village.GameScene
import app.winter.WinterDecorations
import yo.lib.mp.model.landscape.LandscapeTransform

class VillageSeasonScene(
    host: SceneCycler
) : BaseSwipeScene(host) {

    /**
     * Assigned in startLoading; updateFrame and doFinish throw if they run before that.
     */
    private lateinit var fingerImage: TextureDisplayObject
    /**
     * Reset at each phase change; phase waits compare the time elapsed since it against thresholds
     * multiplied by DebugFlags.timeScale.
     */
    private var stepStartTime: Long = 0
    private var phase = 0
    private var isFingerShown = false
    /**
     * Start of the local day, captured after the landscape loads; toHoursSinceStart and
     * hoursToMillis both count from it.
     */
    private var seasonOriginMs: Long = 0

    private val season = "summer"

    /**
     * All three are hours since seasonOriginMs. Summer's advance stops at midHour, autumn's at
     * lateHour and winter's at endHour, which is noon of the following day; reaching endHour also
     * moves phase 2 to phase 3.
     */
    private val midHour = 13f
    private val lateHour = 19.5f
    private val endHour = 36f

    init {
        setAnimateOnShow(false)
        setLandscapeName("village_summer")
    }

    fun getStage(): YoStage {
        return landscapeView.requireStage() as YoStage
    }

    val fingerSceneNode: TimeBar
        get() = sceneRoot.timeBarController.view.track

    override fun startLoading(callback: () -> Unit) {
        val location = weatherModel
        // The window must already have a pixi stage, or checkNotNull throws.
        val stage = checkNotNull(mainWindow.pixiStage)
        val fingerImage = stage.getSprite("finger")
        // Pivot and rotation are set once here; updateFrame only moves, fades and scales the
        // sprite.
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 7f
        fingerImage.rotation = -0.17453292f
        this.fingerImage = fingerImage

        stepStartTime = Clock.now()
        isFingerShown = false
        val f = weatherState
        // Turns a local wall-clock time into an absolute one by subtracting the location's hour
        // offset in milliseconds: an offset of 3 removes 3 × 3,600,000 = 10,800,000 ms.
        val origin = (TimeUtils.createTime(2017, 4, 10, 6, 40, 0) - (location.requireTimeZoneInfo().getOffsetHours() * 3600000L).toLong()).toLong()

        TimeUtils.setFixedTime(origin)

        f.astroModel.setSpeed(1.0)

        landscapeView.getContext().landscapeEvents.setPresets(FINGER_PRESETS)

        // Winter decorations and the game's winter mode follow the season string.
        WinterDecorations.forceVisible = season == "winter"
        GameScene.setWinter(season == "winter")

        val trackId = when(season) {
            "winter" -> "winter"
            "autumn" -> "autumn"
            else -> "summer"
        }

        // A null track keeps the base class's default swipe track.
        loadLandscape("com.yowindow.village2", trackId, null) {
            landscapeView.requireView().setUserTransform(if (season == "summer") createTransform(SUMMER_SCALE) else createTransform(OTHER_SEASON_SCALE))

            // Without the landscape's opening zoom, which would replace the transform set above.
            landscapeView.getContext().setAnimated(false)

            // dayStart is read right after setLive, so the origin is the start of the local day
            // that the moment then holds.
            f.moment.setLive()
            seasonOriginMs = f.moment.dayStart
            if (season != "summer") {
                // Seasons other than summer jump straight to their starting hour: autumn to
                // midHour, the others to lateHour.
                f.moment.setTimeOfDayHours(
                    if (season == "autumn") midHour
                    else if (season == "winter") lateHour
                    else lateHour
                )
            }
            f.requestValidate()

            // Phase is reset here, so a restarted scene begins again at phase 0.
            phase = 0
            loadDayAndForecast(
                if (season == "winter") "currentVillagePromoWinter" else "currentVillagePromo",
                if (season == "winter") "forecastVillagePromoWinter" else "forecastVillagePromo",
                callback
            )
        }
    }

    private fun createTransform(scale: Float): LandscapeTransform {
        val transform = LandscapeTransform()
        val f = landscapeView.requireView().viewScale

        transform.scale = scale
        transform.setPan(
            Vec2(
                (landscapeView.getHorizonCount() / 2f - 460f * f) * scale,
                (landscapeView.getViewPadding() - 750f * f) * scale
            )
        )

        return transform
    }

    /**
     * A local time 13.5 hours after seasonOriginMs gives 13.5.
     */
    private fun toHoursSinceStart(l: Long): Float = (l - seasonOriginMs) / 3_600_000f

    private fun hoursToMillis(f: Float): Long = seasonOriginMs + (f * 3_600_000L).toLong()

    /**
     * Maps elapsed play time in ms to opacity. It rises from 0 to 1 over 600 to 1200 ms, then
     * falls from 1 to 0 over 1800 to 2200 ms; 900 ms is midway up and gives 0.5.
     */
    private fun summerFingerAlpha(l: Long): Float {
        val f = l.toFloat()
        if (f < 1200f) {
            return Interpolation.map(f, 600f, 1200f, 0f, 1f)
        }
        return Interpolation.map(f, 1800f, 2200f, 1f, 0f)
    }

    private fun autumnFingerAlpha(l: Long): Float {
        val f = l.toFloat()
        if (f < 1200f) {
            return Interpolation.map(f, 600f, 1200f, 0f, 1f)
        }
        return Interpolation.map(f, 1800f, 2200f, 1f, 0f)
    }

    /**
     * Rises like the other finger curves but fades later, from 1 to 0 over 3000 to 3400 ms.
     */
    private fun winterFingerAlpha(l: Long): Float {
        val f = l.toFloat()
        if (f < 1200f) {
            return Interpolation.map(f, 600f, 1200f, 0f, 1f)
        }
        return Interpolation.map(f, 3000f, 3400f, 1f, 0f)
    }

    /**
     * HUD opacity in summer, falling from 1 to 0 over 3000 to 3400 ms of play.
     */
    private fun summerFadeAlpha(value: Long): Float {
        return Interpolation.map(value.toFloat(), 3000f, 3400f, 1f, 0f)
    }

    /**
     * dt is the tick's delta in milliseconds. stepMs times the current phase, while startMs times
     * the whole play since startTime.
     */
    private fun updateFrame(dt: Float) {
        val window = mainWindow
        val stepMs = Clock.now() - stepStartTime
        val startMs = Clock.now() - startTime
        val momentModel = window.landscapeSession.momentModel
        val timeMoment = momentModel.moment
        print("state=$phase, stepMs=$stepMs")
        val localTime = timeMoment.localTime
        val hour = toHoursSinceStart(localTime)
        when (phase) {
            0 -> {
                landscapeView.onTrackSelected(season)
                phase = 1
            }
            6 -> {
                if (stepMs < 1_500 * DebugFlags.timeScale) return
            }
            // Summer waits 2 s (scaled) and then zooms through applySummerTransform; other seasons
            // pass straight to phase 2.
            1 -> {
                val delayMs: Long
                if (season == "summer") {
                    delayMs = 2_000
                } else {
                    delayMs = 0
                }
                if (stepMs > delayMs * DebugFlags.timeScale) {
                    if (season == "summer") {
                        applySummerTransform()
                    }
                    phase = 2
                    stepStartTime = Clock.now()
                }
            }
            2 -> {
                val minutesPerSecond: Float = if (hour > 21f) {
                    780f
                } else {
                    300f
                }
                val minutesPerSecondEvening: Float = if (hour > 21f) {
                    60f
                } else {
                    120f
                }
                // Scene minutes per second, depending on the hour of the day
                val minutesPerSecondByTime: Float = if (hour < 11f) {
                    // Each branch interpolates between the rates at its two bounding hours. At
                    // hour 16.25, midway between midHour and lateHour, the 900→60 range gives 480
                    // scene minutes per second.
                    Interpolation.map(hour, 6.5f, 10f, minutesPerSecondEvening, minutesPerSecond)
                } else if (hour < midHour) {
                    Interpolation.map(hour, 11f, midHour, minutesPerSecond, minutesPerSecondEvening)
                } else if (hour < lateHour) {
                    Interpolation.map(hour, midHour, lateHour, 900f, 60f)
                } else if (hour < 21f) {
                    Interpolation.map(hour, lateHour, 21f, 120f, 300f)
                } else if (hour < 22f) {
                    Interpolation.map(hour, 21f, 22f, 300f, 240f)
                } else if (hour < 23f) {
                    Interpolation.map(hour, 22f, 23f, 240f, 1200f)
                } else {
                    Interpolation.map(hour, 23f, endHour, 1200f, 300f)
                }

                // Converts the rate into scene milliseconds. At 480 min/s, dt 16 and timeScale 1:
                // 480 × 60,000 × 16 / 1000 = 460,800 ms, about 7.7 scene minutes per tick.
                val nextTime = localTime + (minutesPerSecondByTime * 60_000L * dt / 1_000f / DebugFlags.timeScale).toLong()
                val realHour = toHoursSinceStart(nextTime)
                print("realHour=$realHour")
                timeMoment.setLocalTime(nextTime)
                // Phase 7 matches no branch of the when above, so time stops advancing. Autumn and
                // winter also clamp the time to their end hour.
                when (season) {
                    "summer" -> {
                        if (realHour >= midHour) {
                            phase = 7
                        }
                    }
                    "autumn" -> {
                        if (realHour >= lateHour) {
                            phase = 7
                            timeMoment.setLocalTime(hoursToMillis(lateHour))
                        }
                    }
                    "winter" -> {
                        if (realHour >= endHour) {
                            phase = 7
                            timeMoment.setLocalTime(hoursToMillis(endHour))
                        }
                    }
                }
                // The moment and its model are notified after setLocalTime, so the landscape
                // revalidates for the new time.
                timeMoment.notifyChanged()
                momentModel.markLocationChanged()
                momentModel.requestValidate()
                print("realHour=${realHour}")
                // Reaching endHour moves to phase 3, overriding a 7 that a season branch set just
                // above.
                if (realHour >= endHour) {
                    phase = 3
                    stepStartTime = Clock.now()
                }
            }
            3 -> {
                // Phase 3 holds for 2 s (scaled), then calls finish.
                if (stepMs > 2_000 * DebugFlags.timeScale) {
                    finish()
                }
            }
        }
        val fingerAlpha: Float

        // Decided from the season alone, on every frame.
        val isFingerShown = season == "autumn" || season == "winter"
        print("trackId=$season")

        val stage = getStage()

        DisplayUtil.addOrRemoveChild(stage, fingerImage, isFingerShown)

        if (isFingerShown) {
            // Places the finger 60% across and halfway down the time bar, in global coordinates.
            val global = fingerSceneNode.localToGlobal(Vec2())
            fingerImage.x = global.values[0] + fingerSceneNode.width * 0.6f
            fingerImage.y = global.values[1] + fingerSceneNode.height * 0.5f
            if (season == "summer") {
                fingerAlpha = summerFingerAlpha(startMs)
            } else if (season == "autumn") {
                fingerAlpha = autumnFingerAlpha(startMs)
            } else {
                fingerAlpha = winterFingerAlpha(startMs)
            }
            fingerImage.alpha = fingerAlpha
            // The finger grows as it fades: alpha 1 gives scale 1.5, and alpha 0 gives 1.4 × 1.5 =
            // 2.1.
            val scale = 1f + (1f - fingerAlpha) * 0.4f
            fingerImage.setScale(scale * 1.5f)
        }

        val alpha = if (season == "summer") summerFadeAlpha(startMs) else 1f
        sceneRoot.hud.alpha = alpha

    }

    private fun applySummerTransform() {
        // Animates the view from the summer zoom to OTHER_SEASON_SCALE.
        landscapeView.requireView().animateTransform(createTransform(OTHER_SEASON_SCALE), 0.00040000002f)
    }

    override fun onEnterFrame(e: DelayTimer) {
        super.onEnterFrame(e)
        // frameTimer.delta is the time since the previous tick, in milliseconds.
        updateFrame(frameTimer.delta)
    }

    override fun doFinish() {
        // Takes the finger off the stage when the scene ends.
        DisplayUtil.addOrRemoveChild(getStage(), fingerImage, false)
    }

    companion object {
        private val SUMMER_SCALE = 1.4f
        private val OTHER_SEASON_SCALE = 1.8f

        /**
         * Set as the landscape's event slots in startLoading, before the landscape is opened.
         */
        private val FINGER_PRESETS = arrayOf(
            LandscapeEvents.ThunderboltPart().apply { params.apply { order = 6 ; weight = 0.061648816f ; speedScale = 0.55007803f ; startTime = 105 ; progress = 1.1096909f ; baseValue = 0.4003875f } ; setDuration(200L) },
            LandscapeEvents.ThunderboltPart().apply { params.apply { progress = 1.6780603f ; order = 4 ; weight = 0.0f ; factor = -0.03517902f ; speedScale = -0.35f ; startTime = 266 ; baseValue = 0.8704902f } ; setDuration(2000L) },
        )
    }
}

private fun landscape2.Landscape.getContext(): landscape4.LandscapeContext = context

private fun landscape2.Landscape.getHorizonCount(): Float = horizonCount

private fun landscape2.Landscape.getViewPadding(): Float = viewPadding

private fun LandscapeTransform.setPan(value: Vec2) {
    pan = value
}

/** The time bar the binder made. */
private val app.tablet.RootViewBinder.view: chart.temperature.TimeBar
    get() = getView()

/**
 * Returns the bound time bar itself, the node the finger follows.
 */
private val chart.temperature.TimeBar.track: TimeBar
    get() = this

/** The location's record, which holds its time zone. */
private fun app.location2.Location3.requireTimeZoneInfo(): app.location2.LocationInfo = requireInfo()

/** The location's time zone, in hours from GMT. */
private fun app.location2.LocationInfo.getOffsetHours(): Float = scaleFactor

/** The moon's phase, fixed for the scene (the astro model's phase override). */
private fun app.moment.AstroModel.setSpeed(value: Double) = setPhaseOverride(value)

/** The thunder of the landscape: its scripted bolts play in turn. */
private val landscape4.LandscapeContext.landscapeEvents: LandscapeEvents
    get() = weatherEffects

private fun LandscapeEvents.setPresets(presets: Array<LandscapeEvents.ThunderboltPart>) = setSlots(presets)

/** The bolt a scripted part plays. */
private val LandscapeEvents.ThunderboltPart.params: app.bolt.Bolt
    get() = bolt

/** The wait after the part's bolt before the next part plays. */
private fun LandscapeEvents.ThunderboltPart.setDuration(ms: Long) {
    delay = ms
}

/** The start of the moment's local day. */
private val app.time.Moment.dayStart: Long
    get() = TimeUtils.startOfDay(localTime)

/** Milliseconds since the timer's previous tick. */
private val DelayTimer.delta: Float
    get() = tickDelta.toFloat()
