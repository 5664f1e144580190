/*
 * Runs the first-run location step. start() launches device geo detection when geo location is
 * available and permission is already held, and it loads or detects the IP-based location. A
 * successful geo result is applied and ends onboarding. A denied permission or a failed geo
 * request falls back to the IP location, which is offered in a ConfirmationFragment, awaited
 * behind a LoadingFragment, or skipped by completing. Fragments call back through the public
 * methods, onBackPressed maps the back key onto the same steps, and completion sets isCompleted
 * and invokes stateChanged with true.
 */
package onboarding

import app.analytics.Analytics2
import android.content.Context
import androidx.fragment.app.Fragment
import app.activity.BaseFragment
import app.activity.FragmentHostActivity
import app.device.info.DeviceUtils
import app.device.info.LocationPermissions
import app.host.Host
import app.location2.GeoLocationRequestTask
import app.location2.LocationIdHolder
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.LocationInfoLoadTask
import yo.core.location.LocationManager
import app.analytics.Logger
import app.system.SystemContext
import device.DeviceInfo
import runtime.Clock
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskEvent
import xb.DialogBase
import yo.activity.MainActivity

class LocationOnboardingController(activity: FragmentHostActivity) {
    private val activity: FragmentHostActivity

    /**
     * True, if onboarding procedure is started and onboarding information shown.
     */
    var isStarted: Boolean = false
        private set

    /**
     * True, if onboarding procedure is completed and onboarding information hidden.
     */
    var isCompleted: Boolean = false
        private set

    private var geoTask: GeoLocationRequestTask? = null

    /**
     * Geo location detected on the device location.
     * null if fine [Manifest.permission.ACCESS_FINE_LOCATION] permission is denied by user
     * or device geo location detection failed.
     */
    private var locationInfo: LocationInfo? = null
    /**
     * Set on permission denial, when geo location is unavailable at start, and whenever the geo
     * task finishes. When it is set and locationInfo is null, the IP location may be shown or
     * onboarding completed.
     */
    private var geoPermissionDenied = false

    private var ipTask: Task2? = null

    /**
     * Geo location detected according to the device IP address.
     * null if detection failed for some reason.
     */
    var ipLocationInfo: LocationInfo? = null
        private set

    @JvmField
    val stateChanged = FunctionSignal()

    private val locationService: LocationManager
    private val context: Context

    /**
     * Request permission called explicitly from an UI, so that we do not took action twice
     * on permission result.
     */
    private var permissionRequested = false

    init {
        this.activity = activity
        locationService = Host.model.locationManager
        context = SystemContext.getInstance().appContext
    }

    private fun showFragment(fragment: BaseFragment) {
        Logger.log("LocationOnboardingController", "showOnboardingFragment: " + fragment.logTag)
        activity.replaceFragmentAnimated(fragment)
    }

    private fun startGeoLocationDetection() {
        Logger.log("LocationOnboardingController", "startGeoLocationDetection")
        // geoTask is reset to null only by cancelGeoTask and onGeoTaskFinished, so a previous task
        // must have been cancelled or finished first.
        DeviceUtils.requireNull(geoTask, "GeoTask allready initialized")
        val watcher = locationService.geoLocationWatcher
        // The watcher's own location service is stopped during the request and started again from
        // the finish listener, after onGeoTaskFinished has run.
        watcher.stopLocationService()
        val task = GeoLocationRequestTask(watcher)
        task.useCache = true
        task.timeoutMs = 5000
        task.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onGeoTaskFinished(task)
                watcher.startLocationService()
            }
        })
        geoTask = task
        Clock.mainThread().post { task.start() }
    }

    private fun startIpLocationDetection() {
        Logger.log("LocationOnboardingController", "startIpLocationDetection")
        val task = locationService.detectIpLocation()
        task.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // isStarted stays false until start() reaches its end, so a finish reported before
                // then is posted to the main thread instead of being handled in the middle of
                // start().
                if (!isStarted) {
                    Clock.mainThread().post {
                        onIpTaskFinished(
                            task
                        )
                    }
                } else {
                    onIpTaskFinished(task)
                }
            }
        })
        ipTask = task
    }

    private fun cancelGeoTask() {
        val task = geoTask
        if (task == null) return
        Logger.log("LocationOnboardingController", "cancelGeoLocationTask")
        task.cancel()
        task.onFinishSignal.clear3()
        geoTask = null
    }

    /**
     * Continue onboarding procedure with device IP location.
     * Geo location detection and/or permission check stopped.
     */
    private fun continueWithIpLocation() {
        Logger.log("LocationOnboardingController", "continueWithIpLocation")
        cancelGeoTask()
        //try showing confirmation of IP location if ip location is ready
        if (ipLocationInfo != null && activity is MainActivity) {
            showConfirmationFragment()
        } else {
            //if ipTask finished without location -
            // onboarding is completed
            val currentIpTask = ipTask ?: return
            if (currentIpTask.isFinished()) {
                completeOnboarding()
            } else {
                showLoadingFragment()
            }
        }
    }

    private fun completeOnboarding() {
        isCompleted = true
        stateChanged(true)
    }

    /**
     * Acts only once the geo path has given up without a location; while geo detection is pending,
     * its own result decides.
     */
    private fun completeIfNoLocation() {
        if (!geoPermissionDenied) return
        if (locationInfo == null) {
            completeOnboarding()
        }
    }

    private fun hasLocationPermission(): Boolean {
        return LocationPermissions.hasPermission()
    }

    private fun onGeoPermissionDenied() {
        Logger.log("LocationOnboardingController", "onGeoLocationPermissionDenied")
        geoPermissionDenied = true
        continueWithIpLocation()
    }

    private fun onGeoTaskFinished(task: GeoLocationRequestTask) {
        geoTask = null
        // Set before the result is checked, so an IP result arriving after a failed geo request
        // goes straight on to continueWithIpLocation.
        geoPermissionDenied = true
        Logger.log(
            "LocationOnboardingController",
            "onGeoLocationTaskFinished: cancelled=" +
                    task.isCancelled + ", success=" + task.isSuccess
        )
        if (task.isCancelled) {
            return
        }
        if (!task.isSuccess) {
            continueWithIpLocation()
            return
        }
        val locationInfo = task.location
        if (locationInfo == null) {
            throw NullPointerException("locationInfo is null")
        } else {
            this.locationInfo = locationInfo
        }
        Logger.log(
            "LocationOnboardingController",
            "onGeoLocationTaskFinished: locationId=" + locationInfo.id
        )
        // A device location takes priority over any IP location: it is applied, the worker is
        // pulsed and onboarding ends without confirmation.
        locationService.applyLocationInfo(locationInfo)
        locationService.pulseWorker()
        completeOnboarding()
    }

    private fun onIpTaskFinished(task: LocationInfoLoadTask) {
        Logger.log(
            "LocationOnboardingController",
            "onIpLocationTaskFinished: cancelled=" +
                    task.isCancelled + ", success=" + task.isSuccess
        )
        if (task.isCancelled) {
            return
        }
        val locationInfo = task.getLocationInfo()
        // Example: geo location is unavailable at start, so geoPermissionDenied is true. An IP
        // task that fails completes onboarding here. One that returns a location sets
        // ipLocationInfo, and continueIfPermissionDenied then shows the ConfirmationFragment.
        if (!task.isSuccess || locationInfo == null) {
            completeIfNoLocation()
            return
        }
        ipLocationInfo = locationInfo
        Logger.logFormat(
            "LocationOnboardingController", "onIpLocationDetected: %s",
            locationInfo.id
        )
        // While the geo request is still running, the IP location is only stored; a later geo
        // failure or denial picks it up through continueWithIpLocation.
        continueIfPermissionDenied()
    }

    private fun continueIfPermissionDenied() {
        if (!geoPermissionDenied) return
        if (locationInfo == null) {
            continueWithIpLocation()
        }
    }

    private fun requestLocationPermission() {
        val activity = activity as MainActivity
        val list = LocationPermissions.getPermissions()
        val dialogBase: DialogBase = object : DialogBase() {
            override fun onResult(grantResults: IntArray) {
                permissionRequested = false
                // An empty result only clears permissionRequested, so Next can ask again.
                if (grantResults.size == 0) return
                onGeoPermissionResult(grantResults)
            }
        }
        activity.permissionHandler.requestPermissions(22, list, dialogBase)
    }

    private fun showLoadingFragment() {
        showFragment(LoadingFragment())
    }

    private fun showConfirmationFragment() {
        showFragment(ConfirmationFragment())
    }

    /**
     * Start location onboarding procedure.
     */
    fun start() {
        Logger.log("LocationOnboardingController", "start")
        DeviceUtils.requireFalse(isStarted, "Already started")
        Analytics2.checkThread()

        // With permission already held, geo detection starts at once. Without it, nothing
        // geo-related starts until onExplanationNext leads to onGeoPermissionResult. When geo
        // location is unavailable, it counts as denied from the start.
        if (locationService.isGeoLocationAvailable) {
            if (hasLocationPermission()) {
                //Start geo location detection if it is already allowed by user.
                locationService.setGeoLocationOn(true)
                startGeoLocationDetection()
            }
        } else {
            geoPermissionDenied = true
        }
        val ipLocationHolder: LocationIdHolder? = locationService.ipLocation
        // A stored IP location is read from LocationCache and no task is created, so ipTask stays
        // null.
        if (ipLocationHolder == null) {
            startIpLocationDetection()
        } else {
            ipLocationInfo = LocationCache.get(checkNotNull(ipLocationHolder.locationId))
        }
        // Set last, because the IP finish listener uses it to tell whether start() has reached its
        // end.
        isStarted = true
    }

    /**
     * stop() leaves isStarted set, so start() cannot run again on this instance.
     */
    fun stop() {
        stateChanged.clear3()
        val ipTask = ipTask
        if (ipTask != null) {
            ipTask.cancel()
            ipTask.onFinishSignal.clear3()
        }
        cancelGeoTask()
    }

    fun createExplanationFragment(): Fragment {
        return ExplanationFragment()
    }

    fun onBackPressed(): Boolean {
        // Before start or after completion, this returns false and leaves the back key to the
        // activity; otherwise the key is consumed.
        if (!isStarted || this.isCompleted) return false
        val fragment = activity.getCurrentFragment() as BaseFragment
        Logger.log(
            "LocationOnboardingController", "onBackPressed: " +
                    fragment.logTag
        )
        // Back acts like the screen's own exit: Next on the explanation, No on the confirmation,
        // and on the loading screen either the IP fallback or completion.
        if (fragment is ExplanationFragment) {
            onExplanationNext()
        } else if (fragment is ConfirmationFragment) {
            onConfirmationNo()
        } else if (fragment is LoadingFragment) {
            if (ipLocationInfo != null) {
                continueWithIpLocation()
            } else {
                completeOnboarding()
            }
        }
        return true
    }

    fun onConfirmationNo() {
        Logger.log("LocationOnboardingController", "onConfirmationNoK")
        completeOnboarding()
    }

    fun onConfirmationYes() {
        Logger.log("LocationOnboardingController", "onConfirmationOk")
        val ipLocationInfo = ipLocationInfo
        if (ipLocationInfo != null) {
            //if user accepted detected ip location proceed with it
            locationService.setGeoLocationOn(false)
            locationService.applyLocationInfo(ipLocationInfo)
            locationService.pulseWorker()
        }
        completeOnboarding()
    }

    fun onExplanationNext() {
        Logger.log("LocationOnboardingController", "onExplanationNext")
        // permissionRequested stays true until the permission dialog returns, so repeated Next or
        // back presses do not stack requests.
        if (permissionRequested) return

        permissionRequested = true
        requestLocationPermission()
    }

    fun onGeoPermissionResult(grantResults: IntArray) {
        Logger.log(
            "LocationOnboardingController",
            "onGeoLocationPermissionResult: result=" + grantResults.joinToString(", ")
        )
        // When granted, geo detection starts behind the loading screen. startGeoLocationDetection
        // requires that no geo task is pending, so this path expects that none from start() is
        // still active.
        if (!LocationPermissions.areGranted(grantResults)) {
            onGeoPermissionDenied()
            return
        }
        showLoadingFragment()
        locationService.setGeoLocationOn(true)
        locationService.pulseWorker()
        startGeoLocationDetection()
    }

    companion object
}
