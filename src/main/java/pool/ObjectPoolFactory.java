/*
 * Singleton b3.a_2 subclass whose create returns a fresh o2.b_2 on every call.
 */
package pool;

public class ObjectPoolFactory extends b3.a_2 {
    private static final ObjectPoolFactory instance = new ObjectPoolFactory();

    private ObjectPoolFactory() {
    }

    public static ObjectPoolFactory getInstance() {
        return instance;
    }

    @Override
    public o2.b_2 create() {
        return new o2.b_2();
    }
}
