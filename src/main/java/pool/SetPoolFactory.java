/*
 * Singleton b3.a_2 subclass whose create returns a new o2.d_2 on each call.
 */
package pool;

public class SetPoolFactory extends b3.a_2 {
    private static final SetPoolFactory instance = new SetPoolFactory();

    private SetPoolFactory() {
    }

    public static SetPoolFactory getInstance() {
        return instance;
    }

    @Override
    public o2.d_2 create() {
        return new o2.d_2();
    }
}
