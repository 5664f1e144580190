/*
 * Forwards each value to the wrapped collector's b method. The s3.b_2.e() marker passes through,
 * and any other result becomes n3.f0_2.a.
 */
package flow;

public final class SafeCollectorAdapter implements o4.f_2 {

    private final n4.r_2 collector;

    public SafeCollectorAdapter(n4.r_2 collector) {
        this.collector = collector;
    }

    @Override
    public Object e(Object value, r3.d_2 continuation) {
        Object result = this.collector.b(value, continuation);
        return result == s3.b_2.e() ? result : n3.f0_2.a;
    }
}
