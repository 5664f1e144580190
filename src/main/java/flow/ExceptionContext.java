/*
 * Coroutine context wrapper that stores a Throwable in its public cause field. All four context
 * operations go unchanged to the wrapped context.
 */
package flow;

public final class ExceptionContext implements r3.g_2 {

    /**
     * The cause plays no part in the delegated lookups, so it can be read only through this field.
     */
    public final Throwable cause;
    private final r3.g_2 delegate;

    public ExceptionContext(Throwable throwable, r3.g_2 context) {
        this.cause = throwable;
        this.delegate = context;
    }

    @Override
    public r3.g_2.b_2 e(r3.g_2.c_2 key) {
        return this.delegate.e(key);
    }

    @Override
    public Object h0(Object initial, z3.p_2 operation) {
        return this.delegate.h0(initial, operation);
    }

    @Override
    public r3.g_2 s(r3.g_2.c_2 key) {
        return this.delegate.s(key);
    }

    @Override
    public r3.g_2 w0(r3.g_2 context) {
        return this.delegate.w0(context);
    }
}
