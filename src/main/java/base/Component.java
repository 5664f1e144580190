/*
 * Empty abstract class with no members; it serves only as a common base type.
 */
package base;

public abstract class Component {
}
