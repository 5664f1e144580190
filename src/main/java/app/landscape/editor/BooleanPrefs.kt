package app.landscape.editor

/**
 * Flags an editor activity keeps for its fragments and hands back as its result (for example
 * "param_landscape_updated"); the photo fragments read and write them through getParamsStore().
 */
interface BooleanPrefs {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun setBoolean(key: String, value: Boolean)
}
