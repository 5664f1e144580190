/*
 * One shared, empty continuation array, so callers need not allocate a new one.
 */
package flow;

public abstract class ContinuationHolder {
    public static final r3.d_2[] emptyContinuations = new r3.d_2[0];
}
