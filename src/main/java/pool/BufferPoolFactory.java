/*
 * Singleton h_2 that hands out empty ArrayLists presized to the requested capacity, and new o2.f_2
 * instances.
 */
package pool;

import b3.h_2;

import java.util.ArrayList;
import java.util.List;

public class BufferPoolFactory implements h_2 {
    private static final BufferPoolFactory instance = new BufferPoolFactory();

    private BufferPoolFactory() {
    }

    public static BufferPoolFactory getInstance() {
        return instance;
    }

    @Override
    public List a(int size) {
        // The size sets capacity only, so the list starts empty; a negative size throws.
        return new ArrayList(size);
    }

    @Override
    public o2.f_2 create() {
        return new o2.f_2();
    }
}
