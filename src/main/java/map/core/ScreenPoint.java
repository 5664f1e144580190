/*
 * An integer screen coordinate whose fields are set only by the constructor, with equality and
 * hashing by value on x and y.
 */
package map.core;

public final class ScreenPoint {
    private int x;
    private int y;

    public ScreenPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScreenPoint)) {
            return false;
        }
        ScreenPoint screenPoint = (ScreenPoint) other;
        if (this.x != screenPoint.x) {
            return false;
        }
        return this.y == screenPoint.y;
    }

    @Override
    public int hashCode() {
        // For example, (2, 5) hashes to 2*31+5 = 67; equal points always share a hash because both
        // methods use the same two fields.
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return "YoScreenPoint(x=" + x + ", y=" + y + ")";
    }
}
