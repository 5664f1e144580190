package app.text

import app.time2.NameHashes

/** The number as in a numbered name, two digits at least: 1 gives "01". */
fun Int.toIndexString(): String = NameHashes.formatIndex(this)
