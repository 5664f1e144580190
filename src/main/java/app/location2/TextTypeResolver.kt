/*
 * Classifies text as 1 when NameHashes.hasher matches it as a name, and as 2 otherwise.
 */
package app.location2

import app.time2.NameHashes

object TextTypeResolver {

    fun classifyText(text: String): Int {
        return if (NameHashes.hasher.matchesName(text)) 1 else 2
    }

}
