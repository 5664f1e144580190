/*
 * Builds the URL for the location suggestion autocomplete endpoint from a server base URL and a
 * search term, adding optional parameters only when they have values.
 */
package server

import app.net.UriUtils
import device.DeviceInfo
import app.time2.NameHashes
import yo.core.options.AppOptions

object AutocompleteUrls {
    private val build = DeviceInfo.buildId()

    @JvmStatic
    fun buildAutocompleteUrl(serverUrl: String, query: String, lang: String?, maxResponseCount: Int, citem: String): String {
        // Only the search term is percent-encoded here; lang, build, citem and cid are appended
        // exactly as given.
        val encodedQuery = UriUtils.encodeUriComponent(query)
        // -1 marks the min_term_length parameter as omitted, so it is sent, with value 1, only
        // when NameHashes.isHashed reports the query as hashed.
        val minTermLength = if (NameHashes.isHashed(query)) 1 else -1
        val url = StringBuilder()
        url.append(serverUrl)
        url.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=").append(encodedQuery)
        url.append("&max_response_count=").append(maxResponseCount)
        if (minTermLength != -1) {
            url.append("&min_term_length=").append(minTermLength)
        }
        if (lang != null) {
            url.append("&lang=").append(lang)
        }
        // Empty values are left out rather than sent as empty parameters; the same applies to
        // citem and cid below.
        if (build != "") {
            url.append("&build=").append(build)
        }
        if (citem != "") {
            url.append("&citem=").append(citem)
        }
        url.append("&output=json&format=2")
        val cid = AppOptions.clientId()
        if (cid != "") {
            url.append("&cid=").append(cid)
        }
        return url.toString()
    }
}
