package ads

interface Interstitial {
    fun isLoading(): Boolean

    fun isLoaded(): Boolean

    fun dispose()
}
