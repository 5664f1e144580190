/*
 * Singleton continuation whose context is h_2.c and whose resumeWith ignores any result, so
 * resuming it does nothing.
 */
package flow;

final class NoOpContinuation implements r3.d_2 {
    public static final NoOpContinuation instance = new NoOpContinuation();

    @Override
    public r3.g_2 getContext() {
        return NoOpContinuation.emptyContext;
    }

    @Override
    public void resumeWith(Object result) {
    }

    private NoOpContinuation() {
    }

    private static final r3.g_2 emptyContext;

    static {
        emptyContext = r3.h_2.c;
    }
}
