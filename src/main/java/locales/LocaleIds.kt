package locales

/**
 * The raw locale resources by language code, besides English and the default (see
 * LocaleResourceProvider); res holds no other locale yet.
 */
class LocaleIds private constructor() {
    private val ids = HashMap<String, Int>()

    fun map(): Map<String, Int> {
        return ids
    }

    companion object {
        @JvmField
        val instance = LocaleIds()
    }
}
