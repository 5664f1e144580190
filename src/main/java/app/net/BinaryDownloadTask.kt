/*
 * Abstract HttpTask that holds raw downloaded bytes alongside a parsed ByteProcessor result.
 */
package app.net

abstract class BinaryDownloadTask(url: String) : HttpTask(url) {

    var parsedResult: ByteProcessor? = null
    var bytes: ByteArray? = null
}
