package textformat

/**
 * Joins keys and values given in turn ("key=", value, ...) into one line, pairs parted by ", ".
 */
object KeyValueFormatter {
    @JvmStatic
    fun buildStringFromKeyValuePair(vararg keysAndValues: String?): String {
        val sb = StringBuilder()
        var i = 0
        while (i < keysAndValues.size) {
            if (i > 0) {
                sb.append(", ")
            }
            sb.append(keysAndValues[i])
            if (i + 1 < keysAndValues.size) {
                sb.append(keysAndValues[i + 1])
            }
            i += 2
        }
        return sb.toString()
    }
}
