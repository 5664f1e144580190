// A stand-in for the ad networks (AdMob, Yandex, myTarget, Huawei Ads are outside services that
// can't be had here). Each network is a StandInAdProvider that answers loads from a local ad
// inventory after a main-thread post, the way a network's callback arrives.
package ads

class AdvertisingFactory {
    fun create(networkId: String): AdIdProvider {
        return StandInAdProvider(networkId)
    }

    fun createPrimary(): AdIdProvider {
        return StandInAdProvider("admob")
    }
}
