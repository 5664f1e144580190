/*
 * Singleton h_2 that hands out empty ArrayLists presized to the requested capacity, and new g_2
 * instances.
 */
package pool;

import b3.h_2;

import java.util.ArrayList;
import java.util.List;

import o2.g_2;

public class ArrayPoolFactory implements h_2 {
    private static final ArrayPoolFactory instance = new ArrayPoolFactory();

    private ArrayPoolFactory() {
    }

    public static ArrayPoolFactory getInstance() {
        return instance;
    }

    @Override
    public List a(int size) {
        // The size is only an initial capacity, and a negative size makes ArrayList throw
        // IllegalArgumentException.
        return new ArrayList(size);
    }

    @Override
    public g_2 create() {
        return new g_2();
    }
}
