/*
 * Base type that tests whether an event matches and converts an event into an array of
 * continuations.
 */
package flow;

public abstract class ContinuationFilter {

    public abstract boolean matches(Object event);

    public abstract r3.d_2[] toContinuations(Object event);
}
