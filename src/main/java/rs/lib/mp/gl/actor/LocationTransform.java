/*
 * Empty abstract base type with no members of its own.
 */
package rs.lib.mp.gl.actor;

abstract public class LocationTransform {
}
