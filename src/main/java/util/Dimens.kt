package util

import android.content.res.Resources

/**
 * A dimension resource in whole pixels.
 */
fun dimenPx(resources: Resources, id: Int): Int = resources.getDimensionPixelSize(id)
