// A stand-in for Play services' Task (com.google.android.gms.tasks, not served from Maven
// Central): the result of an asynchronous call, completed once through TaskCompletionSource; a
// listener added after completion is called at once.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

abstract class Task<T> {
    abstract val isComplete: Boolean
    abstract val isSuccessful: Boolean
    abstract val result: T?
    abstract val exception: Exception?
    abstract fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T>
}

class TaskCompletionSource<T> {
    private val listeners = ArrayList<OnCompleteListener<T>>()
    private var complete = false
    private var value: T? = null
    private var error: Exception? = null

    val task: Task<T> = object : Task<T>() {
        override val isComplete: Boolean
            get() = complete
        override val isSuccessful: Boolean
            get() = complete && error == null
        override val result: T?
            get() = value
        override val exception: Exception?
            get() = error

        override fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
            if (complete) listener.onComplete(this) else listeners.add(listener)
            return this
        }
    }

    fun setResult(result: T?) {
        check(!complete) { "Task is already complete" }
        value = result
        finish()
    }

    fun setException(e: Exception) {
        check(!complete) { "Task is already complete" }
        error = e
        finish()
    }

    private fun finish() {
        complete = true
        val l = ArrayList(listeners)
        listeners.clear()
        for (listener in l) listener.onComplete(task)
    }
}

object Tasks {
    @JvmStatic
    fun <T> forResult(result: T?): Task<T> {
        val source = TaskCompletionSource<T>()
        source.setResult(result)
        return source.task
    }

    @JvmStatic
    fun <T> forException(e: Exception): Task<T> {
        val source = TaskCompletionSource<T>()
        source.setException(e)
        return source.task
    }
}
