/*
 * Base for loading tasks: collects float parameters by key and keeps a native wrapper that only
 * subclasses can set, null until they do.
 */
package app.dob

import controller.ControllerArguments
import rs.core.task.Task2

abstract class LoaderTask: Task2() {
    val params = ControllerArguments()
    private var nativeTask: NativeWrapper? = null

    fun setParam(key: String, value: Float) {
        params[key] = value
    }

    protected fun setNative(nativeObject: NativeWrapper?) {
        nativeTask = nativeObject
    }

    fun getNative(): NativeWrapper? {
        return nativeTask
    }


}
