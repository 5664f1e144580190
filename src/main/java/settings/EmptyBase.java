/*
 * Abstract class with no members, usable only as a base type.
 */
package settings;

public abstract class EmptyBase {
}
