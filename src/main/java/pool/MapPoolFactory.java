/*
 * Singleton b3.a_2 subclass whose create returns a new o2.e_2 on each call.
 */
package pool;

public class MapPoolFactory extends b3.a_2 {
    private static final MapPoolFactory instance = new MapPoolFactory();

    private MapPoolFactory() {
    }

    public static MapPoolFactory getInstance() {
        return instance;
    }

    @Override
    public o2.e_2 create() {
        return new o2.e_2();
    }
}
