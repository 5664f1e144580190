/*
 * Looks up a ValdeRoType by id and throws IllegalStateException when none matches.
 */
package valdero

abstract class ValdeRoFinder {
    companion object {
        @JvmStatic
        fun findById(id: String): ValdeRoType {
            return ValdeRoType.values().firstOrNull { it.id == id }
                ?: throw IllegalStateException("Required value was null.")
        }
    }
}
