package resource

import android.content.Context

/**
 * An Android resource of the app (R.drawable.*, R.raw.*), read through its context.
 */
class AndroidResourceLocator(private val context: Context, private val resource: Int) : ResourceLocator {
    fun getContext(): Context = context

    fun getResource(): Int = resource

    override fun toString(): String = "android:$resource"
}
