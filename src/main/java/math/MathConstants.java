/*
 * Holds ln 2 and constants derived from Math.ulp(1.0) = 2^-52: its square root 2^-26, its fourth
 * root 2^-13, and their reciprocals 2^26 and 2^13.
 */
package math;

final class MathConstants {
    public static final MathConstants INSTANCE = new MathConstants();
    public static final double LN2 = Math.log(2.0);
    public static final double ULP_ONE = Math.ulp(1.0);
    public static final double SQRT_ULP = Math.sqrt(ULP_ONE);
    public static final double SQRT_SQRT_ULP = Math.sqrt(SQRT_ULP);
    public static final double INV_SQRT_ULP = 1 / SQRT_ULP;
    public static final double INV_SQRT_SQRT_ULP = 1 / SQRT_SQRT_ULP;

    private MathConstants() {
    }

}
