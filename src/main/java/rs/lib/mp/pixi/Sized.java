/*
 * Contract for objects with a float width and height.
 */
package rs.lib.mp.pixi;

public interface Sized {
    abstract class SizeHelper {
        /**
         * Sets width then height through the separate setters, not setSize.
         */
        static public void applySize(Sized v, float width, float height) {
            v.setWidth(width);
            v.setHeight(height);
        }
    }

    float getHeight();
    float getWidth();
    void setHeight(float value);
    void setSize(float width, float height);
    void setWidth(float value);
}
