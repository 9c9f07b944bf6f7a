/*
 * Holds a Paillier key: N alone for encryption, or N with primes p and q for decryption as well.
 * Both constructors and convert derive N² and, when the primes are present, the CRT values that
 * decrypt needs. convert writes or reads N plus the optional primes and rebuilds every derived
 * field after reading.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.Convertable;
import com.quanetix.common.Converter;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class Paillier implements Convertable {
	/**
	 * N=p*q
	 */
	private BigInteger N;
	/**
	 * NN=N*N
	 */

	private BigInteger NN;

	/**
	 * p and q Prime numbers of length of half representation of modulus
	 */
	private BigInteger p;
	private BigInteger q;

	/**
	 * p² and q², the CRT moduli whose product is N².
	 */
	private BigInteger pp;
	private BigInteger qq;

	/**
	 * phiN reduced modulo p²−p and q²−q, the totients of p² and q², which shortens the CRT
	 * exponents.
	 */
	private BigInteger dpp;
	private BigInteger dqq;
	private BigInteger qqInv;

	/**
	 * phiN=(p-1)*(q-1)
	 */
	private BigInteger phiN;

	/**
	 * 1/PhiN mod N
	 */
	private BigInteger invPhiN;

	public BigInteger getP() {
		return p;
	}

	public BigInteger getQ() {
		return q;
	}

	public BigInteger getPhiN() {
		return phiN;
	}

	public BigInteger getNN() {
		return NN;
	}

	public BigInteger getInvPhiN() {
		return invPhiN;
	}

	public BigInteger getPP() {
		return pp;
	}

	public BigInteger getQQ() {
		return qq;
	}

	public static Paillier generate(int bits) {
		Random random = new SecureRandom();
		// Each prime has bits/2 bits, so N has about bits bits.
		BigInteger p = BigInteger.probablePrime(bits / 2, random);
		BigInteger q = BigInteger.probablePrime(bits / 2, random);
		BigInteger N = p.multiply(q);
		return new Paillier(N, p, q);
	}

	/**
	 * Example with p=3 and q=5: N=15, NN=225, phiN=8, invPhiN=2, pp=9, qq=25, qqInv=4, dpp=8 mod
	 * 6=2, dqq=8 mod 20=8.
	 */
	private void init() {
		NN = N.multiply(N);
		// Public-only key: stop after N² so the private fields stay null.
		if (p == null) {
			return;
		}
		phiN = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
		invPhiN = phiN.modInverse(N);

		pp = p.multiply(p);
		qq = q.multiply(q);
		qqInv = qq.modInverse(pp);
		dpp = phiN.mod(pp.subtract(p));
		dqq = phiN.mod(qq.subtract(q));
	}

	public Paillier(BigInteger N) {
		this.N = N;
		init();
	}

	public BigInteger getPublic() {
		return N;
	}

	private void init(BigInteger N, BigInteger p, BigInteger q) {
		this.N = N;
		this.p = p;
		this.q = q;
		init();
	}

	public Paillier(BigInteger N, BigInteger p, BigInteger q) {
		// this(N) runs init while p is still null, so only NN is set there and the lines below
		// fill in the private values.
		this(N);
		this.p = p;
		this.q = q;

		phiN = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
		invPhiN = phiN.modInverse(N);

		pp = p.multiply(p);
		qq = q.multiply(q);
		qqInv = qq.modInverse(pp);

		dpp = phiN.mod(pp.subtract(p));

		dqq = phiN.mod(qq.subtract(q));
	}

	/**
	 * @param x: In the range of [0,N)
	 * @return c=(N*x+1)*r^N mod N^2
	 */
	public BigInteger encrypt(BigInteger x) {
		return encrypt(x, CryptoRandom.generateBigInteger(N));
	}

	/**
	 * @param x In the range of [0,N)
	 * @param r in the range of [0,N)
	 * @return c=(N*x+1)*r^N mod N^2
	 */
	public BigInteger encrypt(BigInteger x, BigInteger r) {
		// Computes (x·N mod N² + 1)·r^N mod N²; for example N=15, x=2, r=2 gives 31·143 mod 225 =
		// 158.
		return x.multiply(N).mod(NN).add(BigInteger.ONE).multiply(r.modPow(N, NN)).mod(NN);
	}

	/**
	 * C^phiN = (1+N*m*phiN)*r^(phiN*N)
	 *
	 * C^(phiN) = 1+N*m*phiN mod N^2
	 *
	 * C^(phiN)-1 = N*(m*phiN)
	 *
	 * (C^(phiN)-1)/N = m*phiN mod N
	 * 
	 * m= ((C^(phiN)-1)/N)*phiN^-1
	 */
	public BigInteger decrypt(BigInteger x) {
		BigInteger c1 = crtModPow(x, NN, pp, qq, dpp, dqq, qqInv); // c1 = c^(phiN) mod N^2
		return (c1.subtract(BigInteger.ONE)).divide(N).multiply(invPhiN).mod(N);
	}

	private static BigInteger crtModPow(BigInteger x, BigInteger N, BigInteger p, BigInteger q, BigInteger dp, BigInteger dq, BigInteger qinv) {
		BigInteger m1 = x.modPow(dp, p);
		BigInteger m2 = x.modPow(dq, q);
		// Garner recombination m2 + ((m1−m2)·qinv mod p)·q, where qinv is q⁻¹ mod p, gives the
		// value modulo p·q in [0, p·q).
		return m2.add(qinv.multiply(p.add(m1).subtract(m2)).mod(p).multiply(q));
	}

	@Override
	public void convert(Converter converter) {
		int struct = converter.beginStructVersion0();

		// The order of private flag, then N, then p and q only when flagged is the serialized
		// layout, so reading and writing must keep it.
		boolean hasPrivate = converter.convert(p != null);
		N = converter.convert(N);
		if (hasPrivate) {
			p = converter.convert(p);
			q = converter.convert(q);
		}

		converter.endStruct(struct);
		// After a read, drop stale primes for a public-only key and recompute all derived fields.
		if (!converter.isWrite()) {
			if (!hasPrivate) {
				q = null;
				p = null;
			}
			init();
		}
	}
}
