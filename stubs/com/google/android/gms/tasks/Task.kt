// A stand-in for Play services' Task (com.google.android.gms.tasks, not served from Maven
// Central): the result of an asynchronous call, completed once through TaskCompletionSource; a
// listener added after completion is called at once.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

abstract class Task<T> {
    abstract val isComplete: Boolean
    abstract val isSuccessful: Boolean
    abstract val result: T?
    abstract val exception: Exception?
    abstract fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T>

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        return addOnCompleteListener { task -> if (task.isSuccessful) listener.onSuccess(task.result as T) }
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        return addOnCompleteListener { task -> if (!task.isSuccessful) listener.onFailure(task.exception ?: Exception("Task failed")) }
    }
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
