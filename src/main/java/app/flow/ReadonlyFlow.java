/*
 * Marks a shared flow as read-only while adding no members of its own.
 */
package app.flow;

public interface ReadonlyFlow extends SharedFlow {
}
