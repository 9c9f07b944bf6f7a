package com.quanetix.common;

import java.math.BigInteger;

/**
 * Modular BigInteger arithmetic.
 */
public final class Math {
	private static final BigInteger TWO = BigInteger.valueOf(2);

	/**
	 * @return (a - b) mod p, in [0, p)
	 */
	public static BigInteger subP(BigInteger a, BigInteger b, BigInteger p) {
		// mod, unlike remainder, never returns a negative value; p must be positive or
		// ArithmeticException is thrown.
		return a.subtract(b).mod(p);
	}

	/**
	 * @return a * b^-1 mod p; throws ArithmeticException when b has no inverse
	 */
	public static BigInteger divP(BigInteger a, BigInteger b, BigInteger p) {
		return a.multiply(b.modInverse(p)).mod(p);
	}

	/**
	 * Square root modulo the prime p: a^((p+1)/4) when p = 3 (mod 4), Tonelli-Shanks otherwise.
	 * @exception IllegalArgumentException if a is a quadratic non-residue
	 */
	public static BigInteger sqrtP(BigInteger a, BigInteger p) {
		a = a.mod(p);
		if (a.signum() == 0 || p.equals(TWO)) {
			return a;
		}
		BigInteger pm1 = p.subtract(BigInteger.ONE);
		// Euler's criterion: a^((p-1)/2) is 1 for a residue.
		if (!a.modPow(pm1.shiftRight(1), p).equals(BigInteger.ONE)) {
			throw new IllegalArgumentException("No quadratic residue: " + a + ", " + p);
		}
		// For odd p, bit 1 set means p = 3 (mod 4). Example: p = 7, a = 2 gives 2^2 = 4, and 4^2 =
		// 16 = 2 (mod 7).
		if (p.testBit(1)) {
			return a.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
		}
		// p - 1 = q * 2^s with q odd; z is the first non-residue.
		int s = pm1.getLowestSetBit();
		BigInteger q = pm1.shiftRight(s);
		BigInteger z = TWO;
		// p must be prime: then half of the nonzero values are non-residues and this search ends.
		while (z.modPow(pm1.shiftRight(1), p).equals(BigInteger.ONE)) {
			z = z.add(BigInteger.ONE);
		}
		BigInteger c = z.modPow(q, p);
		BigInteger r = a.modPow(q.add(BigInteger.ONE).shiftRight(1), p);
		BigInteger t = a.modPow(q, p);
		int m = s;
		// Invariant: r^2 = a * t (mod p); ends when t = 1.
		while (!t.equals(BigInteger.ONE)) {
			int i = 0;
			for (BigInteger k = t; !k.equals(BigInteger.ONE); k = k.multiply(k).mod(p)) {
				i++;
			}
			BigInteger b = c.modPow(BigInteger.ONE.shiftLeft(m - i - 1), p);
			r = r.multiply(b).mod(p);
			c = b.multiply(b).mod(p);
			t = t.multiply(c).mod(p);
			m = i;
		}
		return r;
	}

	/**
	 * Extended Euclid.
	 * @return {g, x, y} with x*a + y*b = g = gcd(a, b)
	 */
	public static BigInteger[] egcd(BigInteger a, BigInteger b) {
		BigInteger x0 = BigInteger.ONE, y0 = BigInteger.ZERO;
		BigInteger x1 = BigInteger.ZERO, y1 = BigInteger.ONE;
		while (b.signum() != 0) {
			BigInteger[] qr = a.divideAndRemainder(b);
			a = b;
			b = qr[1];
			BigInteger x = x0.subtract(qr[0].multiply(x1));
			BigInteger y = y0.subtract(qr[0].multiply(y1));
			x0 = x1; y0 = y1;
			x1 = x;  y1 = y;
		}
		// Example: a = 240, b = 46 gives {2, -9, 47}, since -9*240 + 47*46 = 2.
		return new BigInteger[] { a, x0, y0 };
	}

	public static BigInteger factorial(int n) {
		BigInteger r = BigInteger.ONE;
		for (int i = 2; i <= n; i++) {
			r = r.multiply(BigInteger.valueOf(i));
		}
		return r;
	}

	public static BigInteger lcm(BigInteger a, BigInteger b) {
		// Divides before multiplying to keep the product small; both zero throws
		// ArithmeticException.
		return a.divide(a.gcd(b)).multiply(b);
	}
}
