/*
 * Empty abstract class with no members, usable only as a base type.
 */
package support;

public abstract class Placeholder {
}
