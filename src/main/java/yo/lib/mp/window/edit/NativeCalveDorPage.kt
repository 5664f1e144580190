/*
 * Shows the platform dialog for editing the photo's sky mask, then saves the landscape and reopens
 * it. In doStart, the dialog callback either goes back, ends the page when the returned mask
 * equals the held one, or queues the host's pending save task and calls afterSave when it
 * finishes. A new mask also flags the manifest as sky auto-masked and puts the mask bytes into
 * that task. afterSave may move the moment to the next day's solar noon, marks the landscape for
 * reload and opens it. It then ends the page with the open error or, on success, completes and
 * clears the wait screen's manual task.
 */
package yo.lib.mp.window.edit

import astro.SolarPositionCalc
import rs.core.print
import app.time.TimeUtils
import app.window.ScreenPresenter
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.SaveLandscapeToFolderTask

class NativeCalveDorPage : NativePage() {
    private fun afterSave() {
        print("AuthorLandscape.Wizard", "calveDor.onLandscapeSaved")
        // A save that finishes after the page has stopped does nothing more.
        if (!isRunning) return
        glThreadController.post {
            // Posted to the GL thread, so it runs after this call returns. A sun lower than 6
            // moves the scene to the next day's noon.
            if (host.win.getContext().astroModel.sunMoonState.sun.elevation < 6) {
                goNextDayZenith()
            }
        }
        // A landscape with no info entry is opened without the reload flag.
        val landscapeInfo = LandscapeInfoCollection.getOrNull(host.requireLandscapeId())
        if (landscapeInfo != null) {
            landscapeInfo.setReloadPending(true)
        }
        host.openLandscape {
            // A non-null result is an error, and the page ends with it.
            if (it != null) {
                finish(it)
                return@openLandscape
            }
            if (isRunning) {
                val waitScreenManualTask = host.waitScreenManualTask
                waitScreenManualTask?.done()
                host.waitScreenManualTask = null
                print("NativeCalveDorPage.openLandscape(), after toCheckStuck=true")
                done()
            }
        }
    }

    // Sets the time to the sun's zenith of the next day
    private fun goNextDayZenith() {
        val locationInfo = host.win.getContext().getLocation().requireInfo()
        val timeZone = locationInfo.getTimeZone()
        // 86400000 ms is one day, so this is the next local midnight of the location's time zone.
        val nextDayStart = 86400000 + TimeUtils.startOfDay(TimeUtils.getTimeWithOffset(timeZone))
        val zenithTime = SolarPositionCalc.findZenithTime(locationInfo.getLatitude(), nextDayStart, timeZone, locationInfo.getLongitude())
        // The search returns GMT, so it is turned into local time before it is set on the moment.
        host.win.getContext().getMoment().instantLocalTimeMs = TimeUtils.gmtToLocal(zenithTime, timeZone)
    }

    override fun doStart() {
        print("NativeCalveDorPage.doStart()")

        val landscapeId = host.requireLandscapeId()
        val photoJpg = host.photoJpg ?: throw IllegalStateException("Required value was null.")
        host.win.nativeUi.showDialog(landscapeId, photoJpg, host.maskPng) { action, mask ->
            print("AuthorLandscape.Wizard", "calveDor maskByteArray.ok: ${mask != null}" + ", action=" + action)
            if (action == ScreenPresenter.DialogResult.BACK) {
                host.onBackAction()
                return@showDialog
            }
            // With no mask returned, the pending save still runs, and afterSave waits for it.
            if (mask == null) {
                host.requestPendingSaveTask().onFinishSignal.addOnce { afterSave() }
                host.checkNextDiskOperation()
                return@showDialog
            }
            // An unchanged mask needs no save or reopen.
            if (host.maskPng == mask) {
                print("mask matched, call done()")
                done()
                return@showDialog
            }
            val info = LandscapeInfoCollection.get(landscapeId)
            val manifest = info.manifest
            manifest.modifySealed {
                manifest.defaultView.wasSkyAutoMasked = true
            }
            info.requestDelta().manifest = true
            info.apply()
            checkNotNull(host.photoJpg)
            host.maskPng = mask
            // checkNextDiskOperation starts the queued disk task, whose finish calls afterSave.
            val task: SaveLandscapeToFolderTask = host.requestPendingSaveTask()
            task.maskPng = mask.getBytes()
            task.onFinishSignal.addOnce { afterSave() }
            host.checkNextDiskOperation()
        }
    }

    override fun doFinish() {

    }
}

/** The window's moment model: its location, moment and astro model. */
private fun app.window.AppWindow.getContext(): app.moment.MomentModel = landscapeSession.momentModel

private fun app.moment.MomentModel.getLocation() = location

private fun app.moment.MomentModel.getMoment(): app.time.Moment = moment

/** Local time of the moment, ms; setting it moves the moment there. */
private var app.time.Moment.instantLocalTimeMs: Long
    get() = getLocalTime()
    set(value) = setLocalTimeMs(value)

private fun app.location2.LocationInfo.getLatitude(): Double = position.latitude

private fun app.location2.LocationInfo.getLongitude(): Double = position.longitude

/**
 * GMT time of the sun's highest point (solar noon) in the local day that starts at [localDayStart]
 * (local ms) at the place; found by sampling the sun's elevation every 10 minutes, then every
 * minute around the best sample.
 */
private fun SolarPositionCalc.Companion.findZenithTime(
    latitude: Double,
    localDayStart: Long,
    timeZone: Float,
    longitude: Double
): Long {
    val calc = SolarPositionCalc()
    val point = geo.GeoPoint(latitude, longitude)
    // Sampling runs in GMT, since the calculator's time is set in GMT.
    val dayStart = TimeUtils.toUtc(localDayStart, timeZone)
    fun elevationAt(gmt: Long): Double {
        calc.setTime(gmt)
        return calc.getSunPosition(point).elevation
    }
    var best = dayStart
    var bestElevation = elevationAt(best)
    val coarseStep = 10 * 60000L
    var t = dayStart + coarseStep
    // 144 coarse samples cover the day, and a strict > keeps the earlier sample on ties. With a
    // best at 12:10, the fine pass checks 12:00 to 12:20.
    while (t < dayStart + 86400000L) {
        val e = elevationAt(t)
        if (e > bestElevation) {
            best = t
            bestElevation = e
        }
        t += coarseStep
    }
    val center = best
    t = center - coarseStep
    // 21 one-minute samples, so the result is exact to the minute.
    while (t <= center + coarseStep) {
        val e = elevationAt(t)
        if (e > bestElevation) {
            best = t
            bestElevation = e
        }
        t += 60000L
    }
    return best
}
