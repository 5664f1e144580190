/*
 * Singleton h_2 that hands out empty ArrayLists presized to the requested capacity, and new o2.c_2
 * instances.
 */
package pool;

import b3.h_2;

import java.util.ArrayList;
import java.util.List;

public class ListPoolFactory implements h_2 {
    private static final ListPoolFactory instance = new ListPoolFactory();

    private ListPoolFactory() {
    }

    public static ListPoolFactory getInstance() {
        return instance;
    }

    @Override
    public List a(int size) {
        // The size sets capacity only, so the list starts empty; a negative size throws.
        return new ArrayList(size);
    }

    @Override
    public o2.c_2 create() {
        return new o2.c_2();
    }
}
