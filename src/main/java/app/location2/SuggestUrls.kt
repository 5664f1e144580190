package app.location2

import app.locale.LocaleManager
import server.AutocompleteUrls
import server.ServerConfig

/**
 * The url of the place suggestions for what the user typed, on the location server, in the app's
 * language.
 */
object SuggestUrls {

    private const val MAX_SUGGESTIONS = 10

    fun build(query: String): String =
        AutocompleteUrls.buildAutocompleteUrl(ServerConfig.locationServerUrl, query, LocaleManager.getLanguage(), MAX_SUGGESTIONS, "")
}
