/*
 * Builds 16.16 fixed-point values in a long from a sign, a whole part and a fraction given in
 * ten-thousandths: for example, 1.5 gives 98303. toInt shifts the value back to a whole number.
 */
package unnamed;

public class FixedPoint {

	private static final byte SHIFT_BITS = 16;

	public static final long ONE = fromParts(1, 1, 0);

	public static final long MINUS_ONE = fromParts(-1, 1, 0);

	public static final long ZERO = fromParts(1, 0, 0);

	public static long fromParts(int sign, int beforeComma, int afterComma) {
		return sign * ((beforeComma << SHIFT_BITS) + afterComma * 0xffffL
				/ 10000L);
	}

	public static int toInt(long fix) {
		return (int) (fix >> SHIFT_BITS);
	}

}
