/*
 * Subclass of c0_2 whose J returns true at once for ChildCancelledException. It hands any other
 * throwable to the superclass's E method.
 */
package flow;

import kotlinx.coroutines.flow.internal.ChildCancelledException;

import q4.c0_2;

final class ChildCancellationAwareCatch extends c0_2 {

    public ChildCancellationAwareCatch(r3.g_2 context, r3.d_2 handler) {
        super(context, handler);
    }

    @Override
    public boolean J(Throwable exception) {
        if (exception instanceof ChildCancelledException) {
            return true;
        }
        return super.E(exception);
    }
}
