package debug

import rs.core.severe

/**
 * Switches for debugging, all off in a normal run; time scales are 1 (real time).
 */
object DebugFlags {

    @JvmField
    val instance: DebugFlags = this

    @JvmField
    var enabled = false

    /** The layout density index used while debugging; -1 when unset. */
    @JvmField
    var dpi = -1

    /** Slots read a bone's skew as skew angles rather than as a rotation. */
    @JvmField
    var skewRotation = false

    /** The GL view lays its screen out square (the stage's width both ways). */
    @JvmField
    var squareStage = false

    @JvmField
    var isDebug = false

    @JvmField
    var debug = false

    @JvmField
    var verboseChecks = false

    @JvmField
    var strictMode = false

    @JvmField
    var showDebugInfo = false

    /** The rain and temperature-leap notification workers show a toast when they run. */
    @JvmField
    var RAIN_NOTIFICATION_SHOW_TOAST = false

    @JvmField
    var toastEnabled = false

    /** The weather settings list the alternative (fallback) forecast providers. */
    @JvmField
    var useAltProviders = false

    @JvmField
    var isBeta = false

    @JvmField
    var strictChecks = false

    /** The clock label's second ticks are off; its colon stays still. */
    @JvmField
    var disableSecondTicks = false

    /** Seasonal decorations (the new year tree) show only in their own season. */
    @JvmField
    var strictSeason = false

    @JvmField
    var extraChecks = false

    @JvmField
    var forceSaleMode = false

    @JvmField
    var isCheckDuplicates = false

    @JvmField
    var isDebugTimeouts = false

    @JvmField
    var manualMode = false

    @JvmField
    var isVerbose = false

    @JvmField
    var isTestMode = false

    @JvmField
    var isScreenshotMode = false

    @JvmField
    var isDebugMode = false

    @JvmField
    var enableAll = false

    @JvmField
    var debugLogging = false

    @JvmField
    var assertionsEnabled = false

    @JvmField
    var videoCapture = false

    @JvmField
    var touchEnabled = false

    @JvmField
    var storeShots = false

    @JvmField
    var showTitles = false

    @JvmField
    var kioskMode = false

    @JvmField
    var isTesting = false

    @JvmField
    var isTest = false

    @JvmField
    var isDebugBuild = false

    @JvmField
    var watchTimeFormat = false

    /** The HUD's live button stays hidden. */
    @JvmField
    var hideLiveButton = false

    /** The HUD's thunder debug panel may be shown (with the debug options' panel switch). */
    @JvmField
    var panelEnabled = false

    @JvmField
    var verboseLogging = false

    @JvmField
    var verbose = false

    /** Toasts each zoom change of the radar map. */
    @JvmField
    var zoomToast = false

    /** Timers that wait minutes in use wait seconds instead. */
    @JvmField
    var fastTimers = false

    /** Checks made once a day (a photo landscape's server version) are made once a minute. */
    @JvmField
    var NO_PRIME_TIME = false

    @JvmField
    var translucentUi = false

    @JvmField
    var strict = false

    @JvmField
    var skipWeatherLoading = false

    /** Widget controllers log under their full names. */
    @JvmField
    var verboseTags = false

    @JvmField
    var logWidgetSizes = false

    /** Widget update errors are thrown again after they are logged. */
    @JvmField
    var rethrowErrors = false

    fun warn(title: String, message: String) {
        severe("$title, $message")
    }

    @JvmField
    var showDebug = false

    /** The location properties screen shows its advanced and season override sections. */
    @JvmField
    var showAdvanced = false

    @JvmField
    var showSeasonOverride = false

    @JvmField
    var scriptsDisabled = false

    @JvmField
    var scriptDebug = false

    @JvmField
    var screenshot = false

    @JvmField
    var noTimers = false

    /** Landscapes spawn no new actors (planes). */
    @JvmField
    var noSpawns = false

    /** Village animals start no idle scripts (the cow). */
    @JvmField
    var suppressIdle = false

    /** The cat idles a fixed second between its walks instead of 1 to 5 s. */
    @JvmField
    var fastMode = false

    /** The cat starts no idle loop. */
    @JvmField
    var staticMode = false

    /** The village horse only walks (no random scripts). */
    @JvmField
    var walkOnly = false

    @JvmField
    var logEnabled = false

    @JvmField
    var isSignInEnabled = false

    /** Whether failures the app can live with are still sent to the crash log. */
    @JvmField
    var reportErrors = true

    @JvmField
    var isRecordingMode = false

    @JvmField
    var isEnabled = false

    @JvmField
    var isDeveloper = false

    @JvmField
    var focusDisabled = false

    @JvmField
    var eventInspector = false

    @JvmField
    var developerMode = false

    @JvmField
    var developer = false

    @JvmField
    var deferAlways = false

    @JvmField
    var debugFeatures = false

    @JvmField
    var debugEnabled = false

    @JvmField
    var dcEnabled = false

    @JvmField
    var clockEvents = false

    @JvmField
    var preloadMode = false

    @JvmField
    var failOnDoubleDispose = false

    @JvmField
    var failOnRestart = false

    @JvmField
    var logNetwork = false

    @JvmField
    var logStorage = false

    @JvmField
    var isDebugMenuEnabled = false

    @JvmField
    var timeScale = 1f

    @JvmField
    var speed = 1f

    @JvmField
    var timeDivisor = 1f

    @JvmField
    var timeFactor = 1f

    @JvmField
    var frameScale = 1f

    @JvmField
    var thunderTimeScale = 1f

    /**
     * No thunder unless thunderForced is also set.
     */
    @JvmField
    var thunderSuppressed = false

    @JvmField
    var thunderForced = false

    /**
     * Draws every display object's hit rectangle.
     */
    @JvmField
    var hitRectShown = false

    @JvmStatic
    fun isHitRectShown(): Boolean = hitRectShown

    @JvmField
    var speedScale = 1f

    /** The creatures' body scale divisor (1 in a normal run). */
    @JvmField
    var pixelRatio = 1f

    const val SCALE_FACTOR = 1f

    const val TICK_DELAY = 1f

    /**
     * Tag for trace prints.
     */
    @JvmField
    var trace = "trace"

    /**
     * Tag for ads prints.
     */
    @JvmField
    var adsLogTag = "ads"

    @JvmField
    var liveTaskCount = 0

    private var loadingCount = 0L

    @JvmStatic
    fun getLoadingCount(): Long = loadingCount

    @JvmStatic
    fun setLoadingCount(count: Long) {
        loadingCount = count
    }

    @JvmStatic
    fun isDebug(): Boolean = isDebug

    @JvmStatic
    fun speedMultiplier(): Float = speedScale

    @JvmStatic
    fun reportError(title: String, message: String?) {
        severe("$title: $message")
    }

    /** Logs how long the boxes' layout passes take. */
    @JvmField
    var timingEnabled = false

    /** Checks the boxes' sizes as they are set. */
    @JvmField
    var sizeChecks = false

    @JvmStatic
    fun logError(title: String, message: String?) {
        severe("$title: $message")
    }

    /** No ads of any kind (banner, splash) in a debug run. */
    @JvmField
    var noAds = false

    @JvmField
    var noInterstitials = false

    /** A fixed size of the main window's GL surface in px; -1 fills the window. */
    @JvmField
    var surfaceWidth = -1

    @JvmField
    var surfaceHeight = -1

    /** Logs the GL calls of the main window's surface. */
    @JvmField
    var glDebug = false

    /** The window cycles its promo scenes by itself. */
    @JvmField
    var autoCycleScenes = false

    /** Shows toasts about restored screens. */
    @JvmField
    var showToasts = false

    /** Street cars keep their lane's direction whatever the scene's direction mode. */
    @JvmField
    var fixedDirection = false

    /** The street scene keeps its authored layout (cars keep their lane's direction). */
    @JvmField
    var fixedLayout = false

    /** The swipe-down tutorial is offered whatever the install's age. */
    @JvmField
    var ignoreInstallAge = false

    /** The debug menu's forced temperature leap check runs. */
    @JvmField
    var leapCheckEnabled = false

    /** The station map marks the stations of the Aeris network with their own marker. */
    @JvmField
    var aerisEnabled = false

    /** The actors' scripts stand still (a debug pause); off unless a debug menu sets it. */
    @JvmField
    var isPaused = false

    /** A rewarded video is never skipped: nothing turns it on. */
    @JvmField
    val isRewardedVideoSkipped = false

    /** The phone screen keeps a margin on its left side. */
    @JvmField
    var hasLeftMargin = false

    /** The live info panel hides its actions. */
    @JvmField
    var hideInfoActions = false

    /** The live info panel's actions stay locked. */
    @JvmField
    var lockInfoActions = false

    /** The tablet screen leaves extra space above the time bar. */
    @JvmField
    var addTopSpace = false

    @JvmField
    var skipTutorial = false

    @JvmField
    var skipIntro = false

    /** The wallpaper's landscape panel lays out as on a tablet (folded). */
    @JvmField
    var isTablet = false

    /** The egg hunt is off, as on a restricted device or build. */
    @JvmField
    var isRestrictedDevice = false

    @JvmField
    var isRestrictedBuild = false

    /** Crash reports are not sent. */
    @JvmField
    var skipCrashReports = false

    /** The village's snowman is loaded and shown whatever the date. */
    @JvmField
    var isSnowmanDebug = false

    /** The village's foreground grass is off. */
    @JvmField
    var noForeground = false

    /** Scenes leave the ground's extra glow out of their colour transforms (the golden fish's gold). */
    @JvmField
    var skipShading = false
}
