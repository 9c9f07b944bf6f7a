package com.quanetix.common.crypto.ec;

import com.quanetix.common.crypto.ec.math.UInt;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * A prime curve in short Weierstrass form [y^2 = x^3 + a*x + b], described by the parameters {p, q, G, a, b}.
 * <li>p: prime number that defines the field this curve lives in.</li>
 * <li>q: prime number that is the order of the generator G.</li>
 */
abstract class Curve {
	/**
	 * maximum length of an integer represented as an array of ints.
	 */
	static final int MAX_LEN = 17;

	/**
	 * number of bits
	 */
	protected final int bits;

	/**
	 * number of 32 bit words that represent a field element
	 */
	protected final int length;

	/**
	 * invp = inverse of -p[0] mod 2^32
	 */
	protected final int invp;

	/**
	 * a curve factor
	 */
	protected final int a;

	/**
	 * b curve factor
	 */
	protected final int[] b;

	/**
	 * prime module of the curves field
	 */
	protected final int[] p;

	/**
	 * prime order of the generator
	 */
	protected final int[] q;

	/**
	 * 1
	 */
	protected final int[] ONE;

	/**
	 * generator of the curve
	 */
	protected final Point G;

	/**
	 * 1 in Montgomery representation
	 */
	protected final int[] MONT_ONE;

	/**
	 * 2^(2*32*N) mod P, needed to convert to Montgomery
	 */
	protected final int[] MONT_RR;

	// BigInteger representations
	protected final BigInteger aa, bb, pp, qq;

	public static Curve getSecP256R1() {
		return SecP256R1.getInstance();
	}

	public static Curve getSecP384R1() {
		return SecP384R1.getInstance();
	}

	public static Curve getSecP521R1() {
		return SecP521R1.getInstance();
	}

	public static Curve getSecP256K1() {
		return SecP256K1.getInstance();
	}

	protected Curve(int bits, int[] p, int invp, int[] MONT_ONE, int[] MONT_RR, int a, int[] b, int[] Gx, int[] Gy,
			int[] q) {
		this.bits = bits;
		// The word count rounds bits up to whole 32-bit words. For example, 521 bits give
		// (521+31)/32 = 17 words, which is MAX_LEN.
		length = (bits + 31) / 32;
		this.p = p;
		this.invp = invp;
		this.MONT_ONE = MONT_ONE;
		this.MONT_RR = MONT_RR;
		this.a = a;
		this.b = b;
		this.q = q;
		ONE = alloc();
		ONE[0] = 1;
		this.pp = UInt.toBigInteger(length, p);
		// A negative a is stored as a small signed int, for example -3. Its field value is p + a.
		this.aa = (a < 0) ? pp.add(BigInteger.valueOf(a)) : BigInteger.valueOf(a);
		this.bb = UInt.toBigInteger(length, b);
		this.qq = UInt.toBigInteger(length, q);
		G = new Point(this, Gx, Gy);
	}

	/**
	 * This is a fixed set of scratch arrays that lets point formulas run without allocating. The
	 * index of each slot is fixed by its caller, so two live values must never share an index.
	 */
	static final class IntPool {
		/**
		 * number of temporary slots used by the point operations
		 */
		static final int BASE = 20;
		/**
		 * total number of temporary slots, including those used by the Montgomery multiplication
		 */
		static final int MAX = BASE + 5;

		private final int[][] table = new int[MAX][];

		final long[] mp = new long[MAX];

		IntPool() {
			for (int i = 0; i < table.length; i++) {
				table[i] = new int[Curve.MAX_LEN];
			}
		}

		static int[] alloc(IntPool pool, int index) {
			// A null pool falls back to fresh MAX_LEN arrays. Code that passes null therefore
			// costs allocations but is always correct.
			return (pool == null) ? new int[MAX_LEN] : pool.table[index];
		}
	}

	protected int[] alloc() {
		return new int[length];
	}

	protected int subP(int[] r, int[] x) {
		return UInt.sub(length, r, x, p);
	}

	protected void add(int[] r, int[] x, IntPool pool) {
		add(r, r, x, pool);
	}

	protected void add(int[] r, int[] x, int[] y, IntPool pool) {
		int[] temp = alloc();
		// The sum can exceed p, or even carry out of the top word. p is subtracted only when there
		// was no carry out and the subtraction borrowed, and in that case temp already lies in [0,
		// p).
		int carry = UInt.add(length, temp, x, y);
		// The subtraction is always computed, and the result is chosen by a mask, so the choice
		// does not branch on secret data.
		int borrow = subP(r, temp);
		UInt.cmov(length, r, ~carry & borrow, temp);
	}

	protected int addP(int[] r, int[] x) {
		return UInt.add(length, r, x, p);
	}

	protected void sub(int[] r, int[] x, IntPool pool) {
		sub(r, r, x, pool);
	}

	protected void sub(int[] r, int[] x, int[] y, IntPool pool) {
		int[] temp = alloc();
		int borrow = UInt.sub(length, temp, x, y);
		// p is added back only when x - y borrowed, meaning x < y. The cmov keeps the plain
		// difference when there was no borrow. Inputs must already lie in [0, p).
		addP(r, temp);
		UInt.cmov(length, r, ~borrow, temp);
	}

	protected void mul2(int[] r, int[] a, IntPool pool) {
		add(r, a, a, pool);
	}

	protected void mul4(int[] r, int[] a, IntPool pool) {
		mul2(r, a, pool);
		mul2(r, pool);
	}

	protected void mul8(int[] r, int[] a, IntPool pool) {
		mul2(r, a, pool);
		mul2(r, pool);
		mul2(r, pool);
	}

	protected void mul2(int[] r, IntPool pool) {
		add(r, r, r, pool);
	}

	protected void mul3(int[] r, IntPool pool) {
		// Slot 19 is the only scratch slot for mul3. It is used by dbl, which may not use 19 for
		// anything else.
		final int[] temp = IntPool.alloc(pool, 19);
		mul2(temp, r, pool);
		add(r, temp, pool);
	}

	protected void mul8(int[] r, IntPool pool) {
		mul2(r, pool);
		mul2(r, pool);
		mul2(r, pool);
	}

	/**
	 * Montgomery modular multiplication: r = a * b * R^-1 mod p.<br>
	 * r, a, b = little-endian arrays of 32-bit words<br>
	 * invp = inverse(-P[0]) mod 2^32
	 */
	protected void mul(int[] r, int[] a, int[] b, IntPool pool) {
		// The Montgomery constant is widened to an unsigned 64-bit value so that a 32x32-bit
		// product fits in a long without sign extension.
		final long invp = 0xFFFFFFFFL & (long) this.invp; // unsigned
		final int length = p.length;
		// Pool slot 22 is reserved for the Montgomery accumulator, so point code must not use it.
		// It is one of the five slots beyond BASE.
		final int[] rr = IntPool.alloc(pool, 22);
		UInt.setZero(length, rr);

		long rs = 0;
		final long b_0 = 0xFFFFFFFFL & (long) b[0]; // unsigned
		long A, B, m, x, x2, xHi;
		// Without a pool, each call allocates fresh scratch space. With a pool, mp is shared, so
		// one IntPool must never serve two concurrent multiplications.
		final long[] mp = (pool == null) ? new long[length] : pool.mp;
		for (int i = 0; i < length; i++) {
			final long ai = 0xFFFFFFFFL & (long) a[i]; // unsigned
			/*
			 * add ai * b[0] + r[0], add to the low word of accumulated multiplications and m + modulus[0]
			 */
			A = b_0 * ai + (0xFFFFFFFFL & (long) rr[0]); // unsigned 32 x 32 + 32 = 64
			// m is chosen so that the low word of A + m*p[0] is zero mod 2^32. That lets the
			// accumulator shift right by one word each round without losing information.
			m = ((0xFFFFFFFFL & A) * invp) & 0xFFFFFFFFL; // unsigned

			prepareMontMul(m, mp);

			B = 0xFFFFFFFFL & A; // unsigned
			// The low 32 bits of mp[0] + (A mod 2^32) are zero by the choice of m, so only the
			// carry into the next word is kept.
			B = mp[0] + B >>> 32;
			A >>>= 32;

			// Two carry chains run side by side. A carries a[i]*b, and B carries m*p plus the
			// shifted previous result. Each sum is split into 32-bit halves so that no 64-bit add
			// can overflow.
			for (int index = 1; index < length; index++) {
				x = ai * (0xFFFFFFFFL & (long) b[index]); // unsigned
				xHi = x >>> 32;
				x = (0xFFFFFFFFL & x) + (0xFFFFFFFFL & (long) rr[index]); // unsigned
				xHi += x >>> 32;
				x = A + (0xFFFFFFFFL & x); // unsigned
				A = xHi + (x >>> 32);

				x2 = mp[index];
				xHi = x2 >>> 32;
				x = (0xFFFFFFFFL & x) + (0xFFFFFFFFL & x2); // unsigned
				xHi += x >>> 32;
				x = B + (0xFFFFFFFFL & x); // unsigned
				B = xHi + (x >>> 32);

				// The result is written one word lower than it was read, which is the division by
				// 2^32 for this round.
				rr[index - 1] = (int) x;
			}

			// The top word combines both carry chains and the spill rs from the previous round. rs
			// keeps the bit that does not fit in length words.
			B += A + rs & 0xFFFFFFFFL; // unsigned
			rs = (A >>> 32) + (B >>> 32);
			rr[length - 1] = (int) B;
		}

		// A nonzero rs means the true value is at least 2^(32*length), which is greater than p, so
		// p must be subtracted.
		int cond = (int) rs; // if high int, subtract P
		int[] r_minus_p = IntPool.alloc(pool, 23);
		if (r_minus_p == null) {
			r_minus_p = alloc();
		}
		final int borrow = UInt.sub(length, r_minus_p, rr, p);
		// No borrow means rr >= p, so the result also needs reducing.
		cond |= 1 - borrow;

		// if rr - p == 0, subtract P as well
		cond |= UInt.isZero(length, r_minus_p);
		/*
		 * r gets rr - p if cond = 1 (i.e. not 0) or rr if cond = 0
		 */
		UInt.cmov(length, r, cond, rr, r_minus_p);
	}

	protected void prepareMontMul(long m, long[] mp) {
		for (int i = 0; i < length; i++) {
			mp[i] = m * (0xFFFFFFFFL & (long) p[i]);
		}
	}

	protected void mul(int[] r, int[] x, IntPool pool) {
		mul(r, r, x, pool);
	}

	protected void sqr(int[] r, int[] x, IntPool pool) {
		mul(r, x, x, pool);
	}

	protected void sqr(int[] r, IntPool pool) {
		sqr(r, r, pool);
	}

	/*
	 * Modular inverse of x; x and r are in Montgomery representation.
	 */
	protected void inv(int[] r, int[] x, boolean secure) {
		final int[] temp = alloc();
		// The inverse is taken on the plain integer, and the result is converted back to
		// Montgomery form afterwards.
		toInteger(temp, x);
		if (secure) {
			// The secure path uses the UInt inverse. The BigInteger modInverse path is used only
			// when the caller passes secure = false, as the encoding methods do.
			UInt.inv(temp, temp, p);
		} else {
			UInt.fromBigInteger(length, temp, UInt.toBigInteger(length, temp).modInverse(pp));
		}
		fromInteger(r, temp);
	}

	/**
	 * x is in standard representation, convert to montgomery, R = x * RR * R^-1 mod p
	 */
	protected void fromInteger(int[] r, int[] x) {
		mul(r, x, MONT_RR, null);
	}

	/**
	 * x is in montgomery, convert to standard, R = x * 1 * R^-1 mod p
	 */
	protected void toInteger(int[] r, int[] x) {
		mul(r, x, ONE, null);
	}

	protected boolean isOne(int[] x) {
		return UInt.equ(length, x, MONT_ONE);
	}

	/**
	 * Get Curve parameter a.
	 * 
	 * @return parameter a.
	 */
	public BigInteger getA() {
		return aa;
	}

	/**
	 * Get Curve parameter b.
	 * 
	 * @return parameter b.
	 */
	public BigInteger getB() {
		return bb;
	}

	/**
	 * Get Curve parameter p.
	 * 
	 * @return parameter p.
	 */
	public BigInteger getP() {
		return pp;
	}

	/**
	 * Get Curve parameter q (prime order of the generator).
	 * 
	 * @return parameter q.
	 */
	public BigInteger getQ() {
		return qq;
	}

	/**
	 * Get Generator of the Curve.
	 * 
	 * @return generator.
	 */
	public Point getG() {
		return G;
	}

	/**
	 * Get the number of bits.
	 * 
	 * @return the number of bits.
	 */
	public int getBits() {
		return bits;
	}

	/**
	 * Get the number of bytes.
	 * 
	 * @return the number of bytes.
	 */
	public int getBytes() {
		return (bits + 7) / 8;
	}

	/**
	 * Get the zero (point at infinity).
	 * 
	 * @return the point.
	 */
	public Point infinity() {
		return new Point(this);
	}

	void init(Point p, int[] x, int[] y) {
		fromInteger(p.x, x);
		fromInteger(p.y, y);
		UInt.copy(length, p.z, MONT_ONE);
	}

	public Point from(ECPoint ecp) {
		return new Point(this, ecp.getAffineX(), ecp.getAffineY());
	}

	// ------------------------------------------------------------------------------------
	// Arithmetic
	// ------------------------------------------------------------------------------------
	boolean equ(Point p1, ECPoint p2) {
		return equ(p1, from(p2));
	}

	boolean equ(Point p1, Point p2) {
		// Infinity is detected first because its coordinates cannot be compared by scaling with Z.
		if (p1.isInfinity()) {
			return p2.isInfinity();
		}
		final int[] X1 = p1.x;
		final int[] Y1 = p1.y;
		final int[] Z1 = p1.z;
		final int[] X2 = p2.x;
		final int[] Y2 = p2.y;
		final int[] Z2 = p2.z;

		final boolean Z1_is_one = isOne(Z1);
		final boolean Z2_is_one = isOne(Z2);

		// Affine points with Z = 1 in Montgomery form can be compared directly, which skips four
		// multiplications.
		if (Z1_is_one && Z2_is_one) {
			return (UInt.equ(length, X1, X2) && UInt.equ(length, Y1, Y2));
		}

		final int[] ZZ1 = alloc();
		sqr(ZZ1, Z1, null); // Z1^2
		final int[] ZZ2 = alloc();
		sqr(ZZ2, Z2, null); // Z2^2
		final int[] A = alloc();
		final int[] B = alloc();

		// Jacobian points are equal when X1*Z2^2 = X2*Z1^2 and Y1*Z2^3 = Y2*Z1^3, so no inversion
		// is needed.
		mul(A, X1, ZZ2, null); // X1 * Z2^2
		mul(B, X2, ZZ1, null); // X2 * Z1^2
		if (!UInt.equ(length, A, B)) {
			return false;
		}

		mul(A, Y1, ZZ2, null); // Y1 * Z2^2
		mul(A, Z2, null); // Y1 * Z2^3
		mul(B, Y2, ZZ1, null); // Y2 * Z1^2
		mul(B, Z1, null); // Y2 * Z1^3

		if (!UInt.equ(length, A, B)) {
			return false;
		}
		return true;
	}

	/**
	 * Check if the point lies on the Curve.
	 * 
	 * @param p
	 *            the Point to check.
	 * @return true if lies on the Curve, false otherwise.
	 */
	boolean isOnCurve(Point p) {
		// A point with Z = 0 is infinity, which is reported as being on the curve.
		if (0 != UInt.isZero(length, p.z)) {
			return true;
		}
		final int[] B = alloc();
		fromInteger(B, b);
		final int[] YY = alloc();
		sqr(YY, p.y, null);

		final int[] ZZ = alloc();
		sqr(ZZ, p.z, null);
		final int[] ZZZZ = alloc();
		sqr(ZZZZ, ZZ, null);
		// This is the Jacobian form of the curve, Y^2 = X^3 + a*X*Z^4 + b*Z^6, so b is scaled by
		// Z^6 = ZZ*ZZZZ.
		mul(B, B, ZZ, null);
		mul(B, B, ZZZZ, null);

		final int[] S = alloc();
		sqr(S, p.x, null);
		mul(S, S, p.x, null);
		add(S, S, B, null);

		// a is applied as |a| repeated additions or subtractions of X*Z^4, which suits only small
		// values of a.
		if (a > 0) {
			mul(ZZZZ, ZZZZ, p.x, null);
			for (int i = 0; i < a; i++) {
				add(S, S, ZZZZ, null);
			}
		} else if (a < 0) {
			mul(ZZZZ, ZZZZ, p.x, null);
			for (int i = 0; i < -a; i++) {
				sub(S, S, ZZZZ, null);
			}
		}
		return UInt.equ(length, YY, S);
	}

	void getCoord(Point P, int[] x, int[] y) {
		getCoord(P, x, y, true);
	}

	/**
	 * Convert to XY coordinates.
	 * <li>x = X/Z^2; y = Y/Z^3.</li>
	 */
	private void getCoord(Point P, int[] x, int[] y, boolean secure) {
		if (isOne(P.z)) {
			if (x != null) {
				toInteger(x, P.x);
			}
			if (y != null) {
				toInteger(y, P.y);
			}
		} else {
			final int[] ZI = alloc();
			inv(ZI, P.z, secure);

			final int[] X = alloc();
			sqr(X, ZI, null);

			if (y != null) {
				final int[] Y = alloc();
				mul(Y, ZI, X, null);
				mul(Y, Y, P.y, null);
				toInteger(y, Y);
			}
			if (x != null) {
				mul(X, X, P.x, null);
				toInteger(x, X);
			}
		}
	}

	/**
	 * Encode value in OCT encoding
	 * <li>SEC 1: Elliptic Curve Cryptography (section 2.3.3)</li>
	 * <li>0x04 || x || y</li>
	 */
	void toOct(Point p, byte[] out, int offset) {
		final int[] x = alloc(), y = alloc();
		getCoord(p, x, y, false);
		out[offset] = 0x04;
		final int bytes = getBytes();
		UInt.toBytes(length, x, out, offset + 1, bytes);
		UInt.toBytes(length, y, out, offset + 1 + bytes, bytes);
	}

	/**
	 * Encode value in compressed form.<br>
	 * <li>SEC 1: Elliptic Curve Cryptography (section 2.3.4)</li>
	 * <li>If Y is EVEN then
	 * <ul>
	 * 0x02 || x
	 * </ul>
	 * <li>if Y is ODD then
	 * <ul>
	 * 0x03 || x
	 * </ul>
	 */
	void toCompressedOct(Point p, byte[] out, int offset) {
		final int[] x = alloc(), y = alloc();
		getCoord(p, x, y, false);
		// The parity bit is read from the plain y value, so y must have gone through toInteger
		// first, which getCoord ensures.
		out[offset] = (byte) (0x02 + (y[0] & 0x01));
		final int bytes = getBytes();
		UInt.toBytes(length, x, out, offset + 1, bytes);
	}

	/**
	 * Convert to Point.<br>
	 * SEC 1: Elliptic Curve Cryptography (section 2.3.4)
	 */
	Point fromOct(byte[] oct, int offset) {
		final int bytes = getBytes();
		int[] x, y;
		final byte h = oct[offset];
		if (h == 0x04) {
			// A missing or short input returns null rather than throwing. oct[offset] itself must
			// exist.
			if (offset + 1 + bytes * 2 > oct.length) {
				return null;
			}
			x = UInt.fromBytes(length, oct, offset + 1, bytes);
			y = UInt.fromBytes(length, oct, offset + 1 + bytes, bytes);
		} else if (h == 0x02 || h == 0x03) {
			if (offset + 1 + bytes > oct.length) {
				return null;
			}
			x = UInt.fromBytes(length, oct, offset + 1, bytes);
			y = recoverY(x, h == 0x03);
		} else {
			return null;
		}
		return new Point(this, x, y);
	}

	/**
	 * Find matching coordinate for x.
	 * 
	 * @param x
	 *            coordinate x.
	 * @param bit0
	 *            is the least significant bit of y.
	 * @return coordinate y that matches the x.
	 */
	int[] recoverY(int[] x, boolean bit0) {
		final BigInteger xx = UInt.toBigInteger(length, x);
		final BigInteger a = getA();
		final BigInteger b = getB();
		final BigInteger p = getP();
		// y^2 = (x^2 + a)*x + b mod p. recoverY throws through sqrtP when x is not on the curve.
		final BigInteger y2 = xx.multiply(xx).add(a).multiply(xx).add(b).mod(p);
		BigInteger y = Arithmetic.sqrtP(y2, p);
		if (bit0 != y.testBit(0)) {
			// (p - y) mod p maps 0 to 0, so y = 0 keeps parity 0 whichever bit was asked for.
			y = p.subtract(y).mod(p);
		}
		return UInt.fromBigInteger(length, y);
	}

	// -------------------------------------------------------------------
	// Projective Point Math - internal operations
	// -------------------------------------------------------------------

	/**
	 * R = P1 + P2
	 */
	void add(Point r, Point p1, Point p2, IntPool pool) {
		// special cases
		if (p2.isInfinity()) {
			Point.copy(r, p1);
			return;
		}
		if (p1.isInfinity()) {
			Point.copy(r, p2);
			return;
		}

		final int[] X1 = p1.x;
		final int[] Y1 = p1.y;
		final int[] Z1 = p1.z;
		final int[] X2 = p2.x;
		final int[] Y2 = p2.y;
		final int[] Z2 = p2.z;
		final int[] X3 = r.x;
		final int[] Y3 = r.y;
		final int[] Z3 = r.z;

		// INTERMEDIATE TEMPORARY VALUES
		final int[] Z1Z1 = IntPool.alloc(pool, 9);
		sqr(Z1Z1, Z1, pool); // IT9 :: Z1^2
		final int[] Z2Z2 = IntPool.alloc(pool, 10);
		sqr(Z2Z2, Z2, pool); // IT10 :: Z2^2
		final int[] U1 = IntPool.alloc(pool, 11);
		mul(U1, X1, Z2Z2, pool); // IT11 :: X1*IT10
		final int[] U2 = IntPool.alloc(pool, 12);
		mul(U2, X2, Z1Z1, pool); // IT12 :: X2*IT9
		final int[] S1 = IntPool.alloc(pool, 13);
		mul(S1, Y1, Z2, pool); // IT13 :: Y1*Z2
		mul(S1, Z2Z2, pool); // IT13 * IT10
		final int[] S2 = IntPool.alloc(pool, 14);
		mul(S2, Y2, Z1, pool); // IT14 :: Y2 * Z1
		mul(S2, Z1Z1, pool); // IT14 :: IT14 * IT9

		// if U1 and U2 are equal (mod p), the points share the same x coordinate
		if (UInt.equ(length, U1, U2)) {
			// if S1 != S2, P1 = -P2 => point at infinity of the group
			if (!UInt.equ(length, S1, S2)) {
				Point.copy(r, infinity());
			}
			// else P1 = P2, so use dbl formulas
			else {
				dbl(r, p1, pool);
			}
			return;
		}

		// else:
		final int[] H = IntPool.alloc(pool, 15);
		sub(H, U2, U1, pool); // IT15 :: U2 - U1
		final int[] VTI = IntPool.alloc(pool, 16);
		// This uses the doubled form I = (2H)^2, so R is doubled as well. X3 and Y3 follow the
		// formulas in the comment below.
		add(VTI, H, H, pool); // SquaredTemp :: H+H
		sqr(VTI, pool); // IT16 :: VTI*VTI
		final int[] J = IntPool.alloc(pool, 17);
		mul(J, H, VTI, pool); // IT17 :: H * VTI
		final int[] R = IntPool.alloc(pool, 18);
		sub(R, S2, S1, pool); // IT18 :: S2 - S1
		add(R, R, pool); // IT18 :: IT18 + IT18
		mul(VTI, U1, pool); // IT16 :: U1 * VTI

		// X3 = R^2 - J - 2*VTI; Y3 = R*(VTI-X3) - 2*S1*J
		sqr(X3, R, pool); // IT19 :: R * R
		sub(X3, J, pool); // IT19 :: IT19 - J
		sub(X3, VTI, pool); // IT19 :: IT19 - VTI
		sub(X3, VTI, pool); // IT19 :: IT19 - IT16
		sub(Y3, VTI, X3, pool); // IT16 :: IT16 - IT19
		mul(Y3, R, pool); // IT20 :: IT16 * R
		mul(VTI, S1, J, pool); // VTI :: S1 * J
		sub(Y3, VTI, pool); // IT20 :: IT20 - VTI
		sub(Y3, VTI, pool); // IT20 :: IT20 - VTI

		// Z3 = (Z1 + Z2)^2 - Z1^2 - Z2^2, scaled by H, gives 2*Z1*Z2*H without a separate
		// multiplication.
		add(Z3, Z1, Z2, pool); // IT21:: Z1 + Z2
		sqr(Z3, pool); // IT21:: IT21 * IT21
		sub(Z3, Z1Z1, pool); // IT21:: IT21 - IT9
		sub(Z3, Z2Z2, pool); // IT21: IT21 - IT10
		mul(Z3, H, pool); // IT21 :: IT21 * H
	}

	/**
	 * R = dbl(P).
	 */
	void dbl(Point r, Point p, IntPool pool) {
		final int[] X = p.x;
		final int[] Y = p.y;
		final int[] Z = p.z;
		final int[] RX = r.x;
		final int[] RY = r.y;
		final int[] RZ = r.z;

		// Only a = 0 and a = -3 have doubling formulas. Any other curve fails here at run time.
		if (a == 0) {
			final int[] AE = IntPool.alloc(pool, 0);
			sqr(AE, X, pool); // AE :: X^2
			final int[] BC8 = IntPool.alloc(pool, 1);
			sqr(BC8, Y, pool); // BC8 :: Y^2
			final int[] CF = IntPool.alloc(pool, 2);
			sqr(CF, BC8, pool); // CF :: BC8^2
			final int[] D = IntPool.alloc(pool, 3);
			add(D, X, BC8, pool); // D :: X + BC8
			mul8(BC8, CF, pool); // BC8'
			sqr(D, pool); // D :: D^2 == (X + BC8)^2
			sub(D, AE, pool); // D' :: D - AE
			sub(D, CF, pool); // D' :: D - CF
			add(D, D, pool); // D :: 2*D

			mul3(AE, pool); // AE' = 3 * AE == 3X^2
			sqr(CF, AE, pool); // CF' :: AE'^2 == (3X^2)^2

			sub(RX, CF, D, pool); // RX :: CF' - D
			sub(RX, D, pool); // RX :: RX - D
			mul(RZ, Y, Z, pool); // RZ :: Y * Z
			add(RZ, RZ, pool); // RZ' :: RZ + RZ == 2 * Y * Z

			sub(RY, D, RX, pool); // RY :: D - RX
			mul(RY, AE, pool); // RY :: AE * RY == AE * (D - RX)
			sub(RY, BC8, pool); // RY :: RY - BC8
		} else if (a == -3) {
			final int[] DELTA = IntPool.alloc(pool, 4);
			sqr(DELTA, Z, pool); // delta
			final int[] GAMMA = IntPool.alloc(pool, 5);
			sqr(GAMMA, Y, pool); // gamma
			final int[] BETA = IntPool.alloc(pool, 6);
			mul(BETA, X, GAMMA, pool);
			final int[] TEMP = IntPool.alloc(pool, 7);
			sub(TEMP, X, DELTA, pool);
			final int[] ALPHA = IntPool.alloc(pool, 8);
			add(ALPHA, X, DELTA, pool);
			mul(ALPHA, TEMP, pool);
			mul3(ALPHA, pool); // alpha

			mul8(TEMP, BETA, pool); // 8 * beta

			sqr(RX, ALPHA, pool); // alpha^2
			sub(RX, TEMP, pool); // alpha^2 - 8 * beta
			add(RZ, Y, Z, pool);
			sqr(RZ, pool);
			sub(RZ, GAMMA, pool);
			sub(RZ, DELTA, pool);
			sqr(TEMP, GAMMA, pool);
			mul8(TEMP, pool);
			mul4(RY, BETA, pool);
			sub(RY, RX, pool);
			mul(RY, ALPHA, pool);
			sub(RY, TEMP, pool);
		} else {
			throw new UnsupportedOperationException("Unsupported curve");
		}
	}

	/**
	 * P = dbl(P).
	 */
	void dbl(Point p, IntPool pool) {
		dbl(p, p, pool);
	}

	/**
	 * R = R + P.
	 */
	void add(Point r, Point p, IntPool pool) {
		add(r, r, p, pool);
	}

	/**
	 * Scalar multiplication: R = P * k.
	 */
	void mul(Point r, Point p, int[] x) {
		// A fresh pool is made per call, so concurrent scalar multiplications do not share scratch
		// arrays.
		final IntPool pool = new IntPool();
		// table memory
		final Point[] row = new Point[16];
		int i = 0;
		row[i++] = infinity();
		row[i++] = p;
		row[i++] = new Point(this);
		dbl(row[i - 1], row[i - 2], pool); // row2: A2 = dbl(A1)
		row[i++] = new Point(this);
		add(row[i - 1], row[i - 2], p, pool); // row3: A3 = A2 + A1
		row[i++] = new Point(this);
		dbl(row[i - 1], row[i - 3], pool); // row4: A4 = dbl(A2)
		row[i++] = new Point(this);
		add(row[i - 1], row[i - 2], p, pool); // row5: A5 = A4 + A1
		row[i++] = new Point(this);
		dbl(row[i - 1], row[i - 4], pool); // row6: A6 = dbl(A3)
		row[i++] = new Point(this);
		add(row[i - 1], row[i - 2], p, pool); // row7: A7 = A6 + A1
		row[i++] = new Point(this);
		dbl(row[i - 1], row[i - 5], pool); // row8: A8 = dbl(A4)
		row[i++] = new Point(this);
		add(row[i - 1], row[i - 2], p, pool); // row9: A9 = A8 + A1
		row[i++] = new Point(this);
		dbl(row[i - 1], row[i - 6], pool); // row10: A10 = dbl(A5)
		row[i++] = new Point(this);
		add(row[i - 1], row[i - 2], p, pool); // row11: A11 = A10 + A1
		row[i++] = new Point(this);
		dbl(row[i - 1], row[i - 7], pool); // row12: A12 = dbl(A6)
		row[i++] = new Point(this);
		add(row[i - 1], row[i - 2], p, pool); // row13: A13 = A12 + A1
		row[i++] = new Point(this);
		dbl(row[i - 1], row[i - 8], pool); // row14: A14 = dbl(A7)
		row[i++] = new Point(this);
		add(row[i - 1], row[i - 2], p, pool); // row15: A15 = A14 + A1

		// initialize accumulator with infinity, i.e. A0
		final Point q = new Point(this);

		// exponent
		final int EXP_BIT_LEN = 4;
		final int EXP_BITMASK = 0xF;
		// length is the number of 32 bit words of the scalar
		for (i = length - 1; i >= 0; i--) {
			final int v = x[i];
			final int v0 = v & EXP_BITMASK;
			final int v1 = (v >> (EXP_BIT_LEN * 1)) & EXP_BITMASK;
			final int v2 = (v >> (EXP_BIT_LEN * 2)) & EXP_BITMASK;
			final int v3 = (v >> (EXP_BIT_LEN * 3)) & EXP_BITMASK;
			final int v4 = (v >> (EXP_BIT_LEN * 4)) & EXP_BITMASK;
			final int v5 = (v >> (EXP_BIT_LEN * 5)) & EXP_BITMASK;
			final int v6 = (v >> (EXP_BIT_LEN * 6)) & EXP_BITMASK;
			final int v7 = (v >> (EXP_BIT_LEN * 7)) & EXP_BITMASK;

			// multiply by 2^4
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			// Every window adds a table entry, including row[0], which is infinity. Some fixed
			// pattern of adds runs whatever the digit value.
			add(q, row[v7], pool); // add to first window
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			add(q, row[v6], pool); // add to second window
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			add(q, row[v5], pool); // add to third window
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			add(q, row[v4], pool); // add to fourth window
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			add(q, row[v3], pool); // add to fifth window
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			add(q, row[v2], pool); // add to sixth window
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			add(q, row[v1], pool); // add to seventh window
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			dbl(q, pool);
			add(q, row[v0], pool); // add to eighth window
		}
		Point.copy(r, q);
	}

	// ------------------------------------------------------------------------------------
	// Arithmetic
	// ------------------------------------------------------------------------------------
	private static class Arithmetic {

		public static final BigInteger ZERO = BigInteger.valueOf(0);
		public static final BigInteger ONE = BigInteger.valueOf(1);
		public static final BigInteger TWO = BigInteger.valueOf(2);

		// Precomputed Jacobi table - index is value & 7
		private static final int[] jacobiTable = { 0, 1, 0, -1, 0, -1, 0, 1 };

		/**
		 * Calculate Jacobi Symbol.
		 * <li>a in Zp*
		 * <li>b in Zp
		 * 
		 * @param A
		 *            the value of appearing in Zp*.
		 * @param B
		 *            the value of appearing in Zp.
		 * @return Jacobi Symbol (-1, 0, 1).
		 */
		public static int jacobi(BigInteger A, BigInteger B) {
			long k = 1;
			if (B.equals(ZERO)) {
				return A.abs().equals(ONE) ? 1 : 0;
			}
			if (!A.testBit(0) && !B.testBit(0)) {
				return 0;
			}
			BigInteger a = A;
			BigInteger b = B;
			if (b.signum() == -1) {
				b = b.negate();
				if (a.signum() == -1) {
					k = -1;
				}
			}
			BigInteger v = ZERO;
			while (!b.testBit(0)) {
				v = v.add(ONE);
				b = b.divide(TWO);
			}
			if (v.testBit(0)) {
				// The (2/b) factor, from the table indexed by a mod 8, applies only when an odd
				// number of factors of 2 were removed.
				k = k * jacobiTable[a.intValue() & 7];
			}
			if (a.signum() < 0) {
				if (b.testBit(1)) {
					k = -k;
				}
				a = a.negate();
			}
			while (a.signum() != 0) {
				v = ZERO;
				while (!a.testBit(0)) {
					v = v.add(ONE);
					a = a.divide(TWO);
				}
				if (v.testBit(0)) {
					k = k * jacobiTable[b.intValue() & 7];
				}
				if (a.compareTo(b) < 0) {
					final BigInteger x = a;
					a = b;
					b = x;
					// Quadratic reciprocity flips the sign when both values are 3 mod 4.
					if (a.testBit(1) && b.testBit(1)) {
						k = -k;
					}
				}
				a = a.subtract(b);
			}
			return b.equals(ONE) ? (int) k : 0;
		}

		/**
		 * Calculate the square root of a modulo the prime p.
		 * <li>Direct formula for p = 3 (mod 4).
		 * <li>Tonelli-Shanks algorithm otherwise.
		 * 
		 * @param a
		 *            the number to run the sqrt algorithm on.
		 * @param p
		 *            a prime number.
		 * @return the value that squares to a.
		 * @exception IllegalArgumentException
		 *                if the number is a quadratic non-residue.
		 */
		public static BigInteger sqrtP(BigInteger a, BigInteger p) throws IllegalArgumentException {
			BigInteger v = null;
			if (a.compareTo(ZERO) < 0) {
				a = a.add(p);
			}
			if (a.equals(ZERO)) {
				return ZERO;
			}
			// Handle p=2 case
			if (p.equals(TWO)) {
				return a;
			}
			// Handle p=3 (mod 4)
			if (p.testBit(0) && p.testBit(1)) {
				// When p = 3 mod 4, a^((p+1)/4) is a root of any residue. Without the Jacobi
				// check, a non-residue would quietly give a wrong value.
				if (jacobi(a, p) == 1) { // QR
					v = p.add(ONE);
					v = v.shiftRight(2);
					return a.modPow(v, p);
				}
				throw new IllegalArgumentException("No quadratic residue: " + a + ", " + p);
			}
			// Finally, the Tonelli-Shanks algorithm
			long t = 0;
			BigInteger k = p.subtract(ONE);
			long s = 0;

			while (!k.testBit(0)) {
				s++;
				k = k.shiftRight(1);
			}
			// After p - 1 = 2^s*q with q odd, k becomes (q-1)/2, so that r = a^((q+1)/2).
			k = k.subtract(ONE);
			k = k.shiftRight(1);
			/*
			 * Invariant of the iteration: r^2 = n * a (mod p). The algorithm terminates when n = 1.
			 */
			BigInteger r = a.modPow(k, p);
			BigInteger n = r.multiply(r).remainder(p);
			n = n.multiply(a).remainder(p);
			r = r.multiply(a).remainder(p);

			// return with r if n = a^(2k + 1) = 1 mod p
			if (n.equals(ONE)) {
				return r;
			}
			BigInteger z = TWO;
			// The search for a non-residue z tries 2, 3, and so on in turn.
			while (jacobi(z, p) == 1) {
				z = z.add(ONE);
			}
			v = k;
			v = v.multiply(TWO);
			v = v.add(ONE);
			BigInteger c = z.modPow(v, p);
			while (n.compareTo(ONE) > 0) {
				k = n;
				t = s;
				s = 0;
				while (!k.equals(ONE)) {
					k = k.multiply(k).mod(p);
					s++;
				}
				t -= s;
				// If n has order 2^s with s equal to the previous order, a has no square root.
				if (t == 0) // No square root
				{
					throw new IllegalArgumentException("No quadratic residue: " + a + ", " + p);
				}
				v = ONE;
				for (long i = 0; i < (t - 1); i++) {
					v = v.shiftLeft(1);
				}
				c = c.modPow(v, p);
				r = r.multiply(c).remainder(p);
				c = c.multiply(c).remainder(p);
				n = n.multiply(c).mod(p);
			}
			return r;
		}
	}
}
