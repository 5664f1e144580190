/*
 * Tags a Flow as shared; it declares no members beyond collect.
 */
package app.flow;

public interface SharedFlow extends Flow {
}
