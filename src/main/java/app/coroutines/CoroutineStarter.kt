/*
 * Runs suspend blocks with a receiver directly on the calling thread. startCoroutine wraps the
 * call in ThreadContext updates for the completion's context, then resumes the completion once
 * with the result or failure unless the block suspended. runInScope passes the scope itself as
 * continuation and, without suspension, finishes the scope's job through makeCompletingOnce.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import job.CompletedExceptionally
import job.JobState
import scope.ScopeContext
import scope.ThreadContext

// Runs the block right away in the caller's thread and resumes the completion with its result
fun <R, T> (suspend R.() -> T).startCoroutine(receiver: R, completion: Continuation<T>) {
  val safeCompletion = probeCoroutineCreated(completion)

  val result = try {
    // Thread Context:
    val ctx: CoroutineContext = completion.context
    // Keeping the old value lets the finally block restore the thread's previous state even when
    // the block throws.
    val oldValue: Any? = ThreadContext.update(ctx, null)

    try {
      @Suppress("UNCHECKED_CAST")
      (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, safeCompletion)
    } finally {
      ThreadContext.restore(ctx, oldValue)
    }
  } catch (e: Throwable) {
    // Resume with failure
    safeCompletion.resumeWith(Result.failure(e))
    // Returning here keeps a failed start from also reaching the success resume below.
    return
  }

  // Resume with `result` if it hasn't already completed sync
  if (result !== COROUTINE_SUSPENDED) {
    @Suppress("UNCHECKED_CAST")
    safeCompletion.resumeWith(Result.success(result as T))
  }
}

internal fun <T, R> ScopeContext<T>.runInScope(receiver: R, block: suspend R.() -> T): Any? {
  val result: Any? = try {
    @Suppress("UNCHECKED_CAST")
    (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
  } catch (e: Throwable) {
    // Wrapping instead of rethrowing sends failures through the same completion path as results.
    CompletedExceptionally(e)
  }
  return when {
    // Suspended
    result === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
    // Completed w/o suspension
    else -> {
      val state = makeCompletingOnce(result)
      when {
        // RETRY reads as suspended; a failed state rethrows its cause.
        state === JobState.RETRY -> COROUTINE_SUSPENDED
        state is CompletedExceptionally -> throw state.cause
        else -> JobState.unboxState(state)
      }
    }
  }
}
