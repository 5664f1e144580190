/*
 * Gives subclasses a default random source and a way to attach one throwable to another as
 * suppressed, through Throwable's addSuppressed found once by reflection.
 */
package exceptions

import random.DefaultRandomSource
import random.RandomSource
import java.lang.reflect.Method

internal abstract class SuppressionHelper {
    open fun newStrategy(): RandomSource = DefaultRandomSource()

    open fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        // If the lookup found no matching method, the null-safe call skips the invoke and nothing
        // is attached.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    // Throwable's suppression methods, looked up by reflection.
    private object SuppressedMethods {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java }

        @JvmField
        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }
}
