/*
 * Carries an upload payload: named form parts or a raw body, plus an expected length that defaults
 * to -1.
 */
package app.net

abstract class BinaryTask(url: String) : HttpTask(url) {
    val parts = LinkedHashMap<String, Any>()
    var body: ByteArray? = null
    var expectedLength: Long = -1

    class FormPart(val fileName: String, val contentType: String, val data: ByteArray)
}
