/*
 * Provides Android NetworkInfo lookups for a network id and for the default network.
 */
package network

import android.net.NetworkInfo

class NetworkInfoSource {
    fun getInfo(networkId: String): NetworkInfo? {
        return null
    }

    fun getDefaultInfo(): NetworkInfo? {
        return null
    }
}
