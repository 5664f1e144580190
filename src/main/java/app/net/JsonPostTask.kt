/*
 * Holds the text to post, its content type (JSON by default) and the reply text.
 */
package app.net

abstract class JsonPostTask(url: String, val text: String) : HttpTask(url) {
    var contentType = "application/json"
    var responseText: String? = null
}
