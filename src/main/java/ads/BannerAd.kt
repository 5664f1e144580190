package ads

/**
 * The banner of an ad network, owned by a banner controller: it loads, pauses with the window and
 * is destroyed when the slot goes.
 */
interface BannerAd {
    fun load(listener: AdListener)

    fun pause()

    fun resume()

    fun destroy()
}
