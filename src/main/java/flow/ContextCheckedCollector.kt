/*
 * Wraps a FlowCollector so each emitted value is delivered through withContextUndispatched in the
 * captured context, with the context's thread-context hash computed once at construction.
 */
package flow

import coroutines.threadContextHash
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector

internal class ContextCheckedCollector(
    collector: FlowCollector<Any?>, context: CoroutineContext
) : FlowCollector<Any?> {

    private val context = context
    private val contextHash = threadContextHash(context)
    private val collector: suspend (Any?) -> Unit = { value -> collector.emit(value) }

    override suspend fun emit(value: Any?) = withContextUndispatched(context, value, contextHash, collector)
}
