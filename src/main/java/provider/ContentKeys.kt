package provider

/**
 * Short keys for the content providers a landscape photo may come from, found by the authority of
 * a content Uri; value() names the provider in file names.
 */
enum class ContentKeys(private val authority: String, private val key: String) {
    MEDIA("media", "media"),
    MEDIA_DOCUMENTS("com.android.providers.media.documents", "mediadoc"),
    EXTERNAL_DOCUMENTS("com.android.externalstorage.documents", "external"),
    DOWNLOADS_DOCUMENTS("com.android.providers.downloads.documents", "downloads"),
    GOOGLE_PHOTOS("com.google.android.apps.photos.contentprovider", "gphotos");

    fun value(): String = key

    companion object {
        /**
         * The key whose authority the content Uri names, or null.
         */
        @JvmStatic
        fun find(uri: String): ContentKeys? {
            val prefix = "content://"
            if (!uri.startsWith(prefix)) return null
            val authority = uri.substring(prefix.length).substringBefore('/')
            return values().firstOrNull { it.authority == authority }
        }
    }
}
