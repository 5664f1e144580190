package formatting

object StringFormatter {

    /**
     * Puts each argument in place of its "{index}" in the pattern: ("{0} of {1}", 1, 2) gives
     * "1 of 2".
     */
    @JvmStatic
    fun format(pattern: String, vararg args: Any?): String {
        var result = pattern
        for (i in args.indices) {
            result = result.replace("{$i}", args[i].toString())
        }
        return result
    }
}
