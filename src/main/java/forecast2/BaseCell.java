/*
 * An empty abstract base type with only a public no-argument constructor.
 */
package forecast2;

public abstract class BaseCell {
    public BaseCell() {
    }
}
