package device

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.ViewConfiguration
import platform.AppContext
import rs.lib.mp.pixi.DobContext
import xb.StorageAccessHolder
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * What kind of device the app runs on, read from the application's resources and services.
 */
object DeviceInfo {

    @JvmStatic
    val instance: DeviceInfo
        get() = this

    private val context: Context
        get() = AppContext.context

    private val configuration: Configuration
        get() = context.resources.configuration

    /** The device's model name, as the build reports it. */
    @JvmStatic
    val model: String
        get() = Build.MODEL

    /** The name the user sees for the device: the one set in settings, else the model's. */
    @JvmStatic
    fun deviceName(): String =
        android.provider.Settings.Global.getString(context.contentResolver, android.provider.Settings.Global.DEVICE_NAME) ?: Build.MODEL

    // ========== widgets ==========

    /**
     * Since API 26 a broadcast such as the screen turning on reaches only receivers registered at
     * run time, so a widget that redraws then registers its own.
     */
    @JvmStatic
    val needsScreenReceiver: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Whether a widget may hand the launcher one RemoteViews for landscape and one for portrait.
     */
    @JvmStatic
    val splitLayoutSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN

    // ========== kind ==========

    @JvmStatic
    fun isTv(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    @JvmStatic
    fun isTablet(): Boolean = !isTv() && configuration.smallestScreenWidthDp >= 600

    /** A device set up for development (developer options on). */
    @JvmStatic
    fun isDeveloperDevice(): Boolean =
        android.provider.Settings.Global.getInt(context.contentResolver, android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0

    @JvmStatic
    val isTablet: Boolean
        @JvmName("isTabletValue")
        get() = isTablet()

    @JvmStatic
    fun isPhone(): Boolean = !isTv() && !isTablet()

    @JvmStatic
    fun isMobile(): Boolean = isPhone() || isTablet()

    /** Whether the screen is in portrait orientation now. */
    @JvmStatic
    val isPortraitActive: Boolean
        get() = configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    @JvmStatic
    val isPhone: Boolean
        @JvmName("isPhoneValue")
        get() = isPhone()

    @JvmStatic
    val isMobile: Boolean
        @JvmName("isMobileValue")
        get() = isMobile()

    /**
     * Whether the device has a touch screen.
     */
    @JvmStatic
    val isTouch: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    @JvmStatic
    val osName: String
        get() = "Android"

    @JvmStatic
    val osVersion: Int
        get() = Build.VERSION.SDK_INT

    @JvmStatic
    val screenWidth: Int
        get() = context.resources.displayMetrics.widthPixels

    @JvmStatic
    val screenHeight: Int
        get() = context.resources.displayMetrics.heightPixels

    @JvmStatic
    fun isIos(): Boolean = false

    @JvmStatic
    fun isAndroid(): Boolean = true

    @JvmStatic
    fun isDesktop(): Boolean = false

    /**
     * Drawing needs a live GL context, as on every Android device.
     */
    @JvmStatic
    fun requiresGlContext(): Boolean = true

    /**
     * TV: no touch, the UI is driven by focus, so it is kept simple.
     */
    @JvmStatic
    fun isSimplifiedUi(): Boolean = isTv()

    /**
     * Low-memory devices run with fewer effects.
     */
    @JvmStatic
    fun isReducedMode(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        return activityManager?.isLowRamDevice == true
    }

    @JvmStatic
    fun isSupportedDevice(): Boolean = isMobile()

    /**
     * A device the guides can't be followed on: the simplified, focus-driven UI of a TV has no
     * touch, so the swipe tutorials and button hints are not shown there.
     */
    @JvmStatic
    fun isRestricted(): Boolean = isSimplifiedUi()

    @JvmStatic
    fun isLowEnd(): Boolean = isReducedMode()

    // ========== screen ==========

    @JvmStatic
    fun getDensity(): Float = context.resources.displayMetrics.density

    @JvmStatic
    fun density(): Float = getDensity()

    @JvmStatic
    fun densityFactor(): Float = getDensity()

    @JvmStatic
    fun scale(): Float = getDensity()

    @JvmStatic
    fun getDpi(): Int = context.resources.displayMetrics.densityDpi

    @JvmStatic
    fun dpi(): Int = getDpi()

    /** The screen's density class (DobContext): 1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi, 5 xxxhdpi. */
    @JvmStatic
    fun type(): Int = DobContext.typeForDpi(getDpi())

    @JvmStatic
    /** The smallest touch target, 48 dp in pixels (Android's guideline, as the badges use it). */
    fun minTouchSize(): Float = getDensity() * 48f

    fun touchSlop(): Int = ViewConfiguration.get(context).scaledTouchSlop

    /** Whether the screen takes multi-touch gestures (the system feature). */
    @JvmStatic
    fun multiTouchSupported(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)

    @JvmStatic
    fun getTouchSlop(): Int = touchSlop()

    @JvmStatic
    fun isLargeScreen(): Boolean {
        val size = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    @JvmStatic
    fun isXLargeScreen(): Boolean {
        val size = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return size == Configuration.SCREENLAYOUT_SIZE_XLARGE
    }

    @JvmStatic
    fun isSmallScreen(): Boolean {
        val size = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL
    }

    @JvmStatic
    fun isCompactLayout(): Boolean = configuration.screenWidthDp < 360

    @JvmStatic
    fun isCompactScreen(): Boolean = isCompactLayout()

    /** A phone, held either way, or a narrow layout: the phone's inspector spans the stage. */
    @JvmStatic
    fun isCompact(): Boolean = isCompactLayout() || isPhone()

    @JvmStatic
    fun isWideLayout(): Boolean = configuration.screenWidthDp >= 600

    /**
     * Texts stand centred on large screens and TV.
     */
    @JvmStatic
    fun isCenteredLayout(): Boolean = isTablet() || isTv()

    // ========== system ==========

    @JvmStatic
    fun sdkVersion(): Int = Build.VERSION.SDK_INT

    /**
     * Before scoped storage (API 29) the landscape files lie in shared storage, which takes the
     * runtime storage permission.
     */
    @JvmStatic
    fun requiresStoragePermission(): Boolean = isAndroid() && sdkVersion() < 29

    /** Whether landscapes are reached through content uris: the documents store LandscapeItemFactory picks. */
    @JvmStatic
    fun usesContentUris(): Boolean = StorageAccessHolder.isSafAvailable() && YoStorage.landscapeStorage.isInitialized()

    @JvmStatic
    fun isLocationAvailable(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    /**
     * Whether the Google Play services that store builds rely on are installed and usable; store
     * builds check it at the first guide, and the weather report guide is shown only when it holds.
     */
    @JvmStatic
    fun checkAvailability(): Boolean = Host.isGooglePlayServicesAvailable

    /** The user can report the weather where the device stands: it has location support. */
    @JvmStatic
    fun isWeatherReportAvailable(): Boolean = isLocationAvailable()

    /** The device has a GPS receiver. */
    @JvmStatic
    val isGpsAvailable: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)

    /** Whether the user let the app read the device's location. */
    @JvmStatic
    fun isAllowed(): Boolean =
        context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * WorkManager runs on every Android version the app supports.
     */
    @JvmStatic
    val isWorkManagerAvailable: Boolean
        get() = true

    val versionName: String?
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    @JvmStatic
    fun getAppVersion(): String = versionName ?: ""

    /** The app's version code, sent to the server as the build. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun buildNumber(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()

    @JvmStatic
    fun buildId(): String = buildNumber()

    @JvmStatic
    fun getSystemInfo(): String {
        return "model=${Build.MODEL}, manufacturer=${Build.MANUFACTURER}, sdk=${Build.VERSION.SDK_INT}, " +
            "density=${getDensity()}, smallestWidthDp=${configuration.smallestScreenWidthDp}"
    }

    @JvmStatic
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    // ========== memory ==========

    // The Java heap's figures as of the last update().
    private var heapMax = Runtime.getRuntime().maxMemory()
    private var heapFree = Runtime.getRuntime().freeMemory()
    private var heapTotal = Runtime.getRuntime().totalMemory()

    @JvmStatic
    fun update() {
        val runtime = Runtime.getRuntime()
        heapMax = runtime.maxMemory()
        heapFree = runtime.freeMemory()
        heapTotal = runtime.totalMemory()
    }

    @JvmStatic
    fun maxMemory(): Long = heapMax

    @JvmStatic
    fun freeMemory(): Long = heapFree

    @JvmStatic
    fun totalMemory(): Long = heapTotal
}
