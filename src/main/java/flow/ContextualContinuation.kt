/*
 * Wraps a continuation so it reports a different coroutine context while delegating resumption; as
 * a stack frame it points to the delegate's frame and adds no element of its own.
 */
package flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

@Suppress("UsePropertyAccessSyntax")
internal class ContextualContinuation(
    private val delegate: Continuation<Any?>,
    override val context: CoroutineContext
) : Continuation<Any?> by delegate, CoroutineStackFrame {
    override val callerFrame: CoroutineStackFrame? get() = delegate as? CoroutineStackFrame

    override fun getStackTraceElement(): StackTraceElement? = null
}
