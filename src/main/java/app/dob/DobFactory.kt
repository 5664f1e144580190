package app.dob

/**
 * Builds the wrapper of one native (flatbuffer) type from its loaded data.
 */
interface DobFactory {
    fun create(data: Any): NativeWrapper
}
