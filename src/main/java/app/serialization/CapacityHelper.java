/*
 * Abstract capacity holder with storage access; ensureCapacity writes a new capacity through
 * setCapacity.
 */
package app.serialization;

public abstract class CapacityHelper {
    // Bit 0 of mask selects the default capacity: current value + 1.
    public static void ensureCapacity(CapacityHelper helper, int requiredCapacity, int mask, Object handler) {
        // A non-null handler always throws; otherwise, with capacity 8 and mask 1 the result is 9,
        // while mask 0 keeps the passed requiredCapacity.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: ensureCapacity");
        } else {
            if ((mask & 1) != 0) {
                requiredCapacity = helper.getCapacity() + 1;
            }

            helper.setCapacity(requiredCapacity);
        }
    }

    public abstract int getCapacity();

    public abstract void setCapacity(int capacity);

    public abstract Object getStorage();
}
