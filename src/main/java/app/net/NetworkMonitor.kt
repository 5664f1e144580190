/*
 * Reports whether the device has a usable network and announces connectivity changes through
 * networkChangeEvent. Each isConnected read queries ConnectivityManager afresh, so no state is
 * cached. The first use of the object registers a network callback for cellular, Wi-Fi, VPN and
 * Ethernet networks. That callback posts every emit to the Clock scheduler, while
 * connectivityReceiver emits directly when it receives the legacy CONNECTIVITY_ACTION broadcast.
 */
package app.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import platform.AppContext
import runtime.Clock
import app.analytics.Logger
import rs.core.event.ActionSignal
import rs.core.severe

object NetworkMonitor {

    val networkChangeEvent = ActionSignal()

    /**
     * The property and the function give Kotlin and Java callers the same live check. The JvmName
     * keeps the property getter from clashing with isConnected() on the JVM.
     */
    val isConnected
        @JvmName("isConnectedValue") get() = isNetworkConnected()

    fun isConnected(): Boolean = isNetworkConnected()

    /**
     * This emits on whatever thread delivers the broadcast, unlike ConnectivityCallback, which
     * posts to the scheduler.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                networkChangeEvent.emit()
            }
        }
    }

    /**
     * Registration runs once, when the object is first touched, so the first access to isConnected
     * or networkChangeEvent also starts listening.
     */
    init {
        registerCallback()
    }

    private fun isNetworkConnected(): Boolean {

        val manager =
            AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later, the capabilities of the active network decide the result. A
            // SecurityException is reported and counted as connected, while null capabilities
            // count as disconnected.
            val capabilities = try {
                manager.getNetworkCapabilities(manager.activeNetwork)
            } catch (e: SecurityException) {
                Logger.reportException(e)
                return true
            }
            capabilities ?: return false
            // Only these four transports count, so a network offering some other transport alone
            // reads as disconnected. Validated internet access is not checked.
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

        } else {
            // Older versions use NetworkInfo, where a missing active network means disconnected.
            val activeND = manager.activeNetworkInfo
            activeND != null && activeND.isConnected
        }
    }

    private fun registerCallback() {

        val manager =
            AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // A request with several transport types matches a network having any of them, the same
        // set isNetworkConnected accepts.
        val request =
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)

        // A failed registration is only logged. After that, no callback events arrive, and
        // networkChangeEvent fires only from connectivityReceiver.
        try {
            manager.registerNetworkCallback(request.build(), ConnectivityCallback())
        } catch (e: SecurityException) {
            severe("registerNetworkCallback() failed. Security Exception, $e")
        }
    }

    /**
     * All three callbacks send the same signal with no arguments, so listeners must call
     * isConnected to learn the new state. Posting moves them off the connectivity callback thread.
     */
    class ConnectivityCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Clock.scheduler().post {
                NetworkMonitor.networkChangeEvent.emit()
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            Clock.scheduler().post {
                NetworkMonitor.networkChangeEvent.emit()
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Clock.scheduler().post {
                NetworkMonitor.networkChangeEvent.emit()
            }
        }
    }
}
