/*
 * Subclass of RsError that always uses the error id httpError and also holds an HTTP status code.
 */
package rs.core.net

import rs.core.RsError

class HttpError(
    private val statusCode: Int,
    linkText: String,
    linkUrl: String
) : RsError("httpError", linkText, linkUrl) {

    companion object
}
