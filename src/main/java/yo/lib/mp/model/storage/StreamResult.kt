/*
 * Pairs a stream with an error; the factory leaves the stream null and uses code "error".
 */
package yo.lib.mp.model.storage

import rs.core.RsError

data class StreamResult(val stream: Any?, val error: RsError?) {
    companion object {
        fun error(message: String): StreamResult {
            return StreamResult(null, RsError("error", message))
        }
    }
}
