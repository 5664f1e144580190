/*
 * Maps string ids to builder functions in insertion order. Registering an id a second time
 * replaces its earlier builder, and looking up an unknown id returns null.
 */
package landscape2

import rs.core.event.FunctionSignal

class LandscapeBuilderRegistry {

    companion object {
        private val PHOTO_TYPE = "photo"

    }

    private val builderChanged: FunctionSignal = FunctionSignal()

    private val builders = LinkedHashMap<String, () -> Any?>()

    fun getBuilder(id: String): (() -> Any?)? {
        return builders[id]
    }

    fun registerBuilder(id: String, builder: () -> Any?) {
        builders[id] = builder
    }
}
