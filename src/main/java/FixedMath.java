/**
 * The calculator's number engine. A value is a long that holds the number
 * times 10^6, so the 6 fraction digits of an entry are kept exactly.
 * Only CLDC 1.1 arithmetic is used.
 */
class FixedMath {
    private static final int FRAC_DIGITS = 6;
    private static final long ONE = 1000000L;

    private FixedMath() {
    }

    /** Parses "[-]int.frac", where the integer or the fraction part may be empty ("12.", ".5"). */
    static long parse(String text) {
	boolean negative = text.startsWith("-");
	if (negative) {
	    text = text.substring(1);
	}
	int dot = text.indexOf('.');
	String intPart = dot < 0 ? text : text.substring(0, dot);
	String fracPart = dot < 0 ? "" : text.substring(dot + 1);
	long v = intPart.length() == 0 ? 0 : Long.parseLong(intPart) * ONE;
	long scale = ONE;
	for (int i = 0; i < fracPart.length() && i < FRAC_DIGITS; i++) {
	    scale /= 10;
	    v += (fracPart.charAt(i) - '0') * scale;
	}
	return negative ? -v : v;
    }

    /** Formats as "[-]int.frac" with exactly n fraction digits, without thousands separators. */
    static String format(long v, int n) {
	StringBuffer buf = new StringBuffer();
	if (v < 0) {
	    buf.append('-');
	}
	buf.append(Math.abs(v / ONE)).append('.');
	String frac = String.valueOf(ONE + Math.abs(v % ONE)).substring(1);
	for (int i = 0; i < n; i++) {
	    buf.append(i < FRAC_DIGITS ? frac.charAt(i) : '0');
	}
	return buf.toString();
    }

    static long add(long a, long b) {
	return a + b;
    }

    static long subtract(long a, long b) {
	return a - b;
    }

    /**
     * The product, its fraction cut to 6 digits. Both operands are split into
     * integer and fraction parts so that no partial product leaves the long range
     * unless the result does.
     *
     * @throws ArithmeticException when the result leaves the long range.
     */
    static long multiply(long a, long b) {
	long ai = a / ONE, af = a % ONE;
	long bi = b / ONE, bf = b % ONE;
	// all four terms have the sign of the product, so cutting the last one cuts the sum
	long r = checkedMultiply(checkedMultiply(ai, bi), ONE);
	r = checkedAdd(r, ai * bf);
	r = checkedAdd(r, af * bi);
	return checkedAdd(r, af * bf / ONE);
    }

    /**
     * The quotient, its fraction cut to 6 digits.
     *
     * @throws ArithmeticException when b is zero or the result leaves the long range.
     */
    static long divide(long a, long b) {
	if (b == 0) {
	    throw new ArithmeticException("Division by zero");
	}
	long n = Math.abs(a), d = Math.abs(b);
	long q = n / d, r = n % d;
	for (int i = 0; i < FRAC_DIGITS; i++) {
	    // next digit of 10 * r / d, adding r ten times without leaving the range [0, d)
	    long digit = 0, rem = 0;
	    for (int k = 0; k < 10; k++) {
		if (rem >= d - r) {
		    rem -= d - r;
		    digit++;
		} else {
		    rem += r;
		}
	    }
	    q = checkedAdd(checkedMultiply(q, 10), digit);
	    r = rem;
	}
	return (a < 0) != (b < 0) ? -q : q;
    }

    /** The square root of a value that is not negative. */
    static long sqrt(long v) {
	// sqrt(v / 10^6) * 10^6 == sqrt(v * 10^6)
	return (long) Math.sqrt(v * (double) ONE);
    }

    /** The value without its sign. */
    static long normalize(long v) {
	return Math.abs(v);
    }

    static long toFixed(long n) {
	return checkedMultiply(n, ONE);
    }

    static int compare(long a, long b) {
	return a < b ? -1 : (a > b ? 1 : 0);
    }

    private static long checkedMultiply(long a, long b) {
	long r = a * b;
	if (a != 0 && (r / a != b || (a == -1 && b == Long.MIN_VALUE))) {
	    throw new ArithmeticException("Overflow");
	}
	return r;
    }

    private static long checkedAdd(long a, long b) {
	long r = a + b;
	if (((a ^ r) & (b ^ r)) < 0) {
	    throw new ArithmeticException("Overflow");
	}
	return r;
    }
}
