/*
 * Flow that can be fused with a new context, a capacity and an overflow policy. The nested helper
 * fills in Kotlin-style default arguments before it delegates to fuseFlow.
 */
package flow;

public interface ContextFusingFlow extends o4.e_2 {

    public o4.e_2 fuseFlow(r3.g_2 context, int capacity, n4.a_2 onOverflow);

    public abstract static class DefaultFusingImpls {

        // Each set bit in defaultsMask replaces the matching argument with its default value.
        public static o4.e_2 fuse(ContextFusingFlow context, r3.g_2 newContext, int capacity, n4.a_2 onOverflow, int defaultsMask, Object superCall) {
            // A non-null superCall is rejected outright.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            } else {
                // Example: mask 5 (bits 1 and 4) replaces the context with h_2.c and the policy
                // with SUSPEND, but keeps the caller's capacity.
                if ((defaultsMask & 1) != 0) {
                    newContext = r3.h_2.c;
                }

                if ((defaultsMask & 2) != 0) {
                    capacity = -3;
                }

                if ((defaultsMask & 4) != 0) {
                    onOverflow = n4.a_2.SUSPEND;
                }

                return context.fuseFlow(newContext, capacity, onOverflow);
            }
        }
    }
}
