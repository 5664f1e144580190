package math

import kotlin.math.floor

/** The largest whole number not above the value: 2.7 gives 2, -2.3 gives -3. */
fun Float.floorToInt(): Int = floor(this).toInt()
