package util

/**
 * Query parameters the app adds to every server request, in the order they were first set. A
 * parameter set to null is sent as a bare flag.
 */
class ParamMap {
    private val map = LinkedHashMap<String, String?>()

    fun setParam(name: String, value: String?) {
        map[name] = value
    }

    fun removeParam(name: String) {
        map.remove(name)
    }

    fun keys(): List<String> = ArrayList(map.keys)

    fun names(): List<String> = keys()

    operator fun get(name: String): String? = map[name]

    fun valueOf(name: String): String? = map[name]
}
