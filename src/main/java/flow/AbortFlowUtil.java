/*
 * Rethrows the given exception when its field c is not the given owner; otherwise returns
 * normally.
 */
package flow;

import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class AbortFlowUtil {

    public static final void rethrowIfNotOwner(AbortFlowException exception, o4.f_2 owner) {
        if (exception.c != owner) {
            throw exception;
        }
    }
}
