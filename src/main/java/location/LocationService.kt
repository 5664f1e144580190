package location

import app.task2.AndroidLocationRequestTask
import rs.core.RsError
import rs.core.event.FunctionSignal

/**
 * A source of the device's position. Subclasses start and stop the provider's updates in
 * onStart/onStop and hand each fix to deliverLocation; errors go through reportError.
 */
abstract class LocationService {
    /** Carries each delivered fix (GeoLocation?). */
    @JvmField
    val locationSignal = FunctionSignal()

    /** Carries each RsError reported. */
    @JvmField
    val errorSignal = FunctionSignal()

    @JvmField
    val timeoutSignal = FunctionSignal()

    private var available = false
    private var running = false
    private var highAccuracy = false

    @JvmField
    var isDebug = false

    /** Continuous mode asks for every fix the provider has. */
    var isContinuous = false
        set(value) {
            if (field == value) return
            field = value
            onRestart()
        }

    fun isAvailable(): Boolean = available

    protected fun setAvailable(value: Boolean) {
        available = value
    }

    fun isRunning(): Boolean = running

    fun isHighAccuracy(): Boolean = highAccuracy

    fun setHighAccuracy(value: Boolean) {
        if (highAccuracy == value) return
        highAccuracy = value
        onRestart()
    }

    /** Starting a running service, or stopping a stopped one, does nothing (the window's preload stops it before its first request). */
    fun start() {
        if (running) return
        running = true
        onStart()
    }

    fun stop() {
        if (!running) return
        running = false
        onStop()
        onIdle()
    }

    fun release() {
        if (running) stop()
    }

    fun createAndroidRequestTask(): AndroidLocationRequestTask = createLastLocationRequest()

    protected fun deliverLocation(location: GeoLocation?) {
        locationSignal.emit(location)
    }

    protected fun reportError(error: RsError) {
        errorSignal.emit(error)
    }

    abstract fun createLastLocationRequest(): AndroidLocationRequestTask

    protected abstract fun onIdle()

    protected abstract fun onRestart()

    protected abstract fun onStart()

    protected abstract fun onStop()

    companion object {
        @JvmField
        var suppressLogs = false
    }
}
