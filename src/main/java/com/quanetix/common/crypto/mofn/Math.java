/*
 * Implements threshold Paillier decryption over an access tree. It covers key generation,
 * splitting a secret into integer shares for each M-of-N group, partial decryption by each party
 * with a hash-based proof, and recombination. An instance built from a Paillier key precomputes
 * the CRT constants that generateMofN needs. An instance built from N alone sets only N and NN,
 * which are all that calculatePartyResult, calculateInfo and calculate use. calculateInfo checks
 * the results of a group's parties and folds them into one CalcInfo, and calculate merges a list
 * of CalcInfo values into the plaintext.
 */
package com.quanetix.common.crypto.mofn;

import com.quanetix.common.Converter;
import com.quanetix.common.crypto.CryptoRandom;
import com.quanetix.common.crypto.Paillier;
import com.quanetix.common.crypto.SHA256;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

final class Math
{
	private static final BigInteger ONE = BigInteger.valueOf(1);
	private static final BigInteger TWO = BigInteger.valueOf(2);
	private static final BigInteger FOUR = BigInteger.valueOf(4);
	/**
	 * Key generation keeps drawing primes until this exponent is coprime to (p-1)(q-1).
	 */
	private static final BigInteger MOFN_EXPONENT = BigInteger.valueOf(65537);
	/**
	 * Widens the coefficient range in generateLISS, where the bound is n! * N * 2^(108+n).
	 */
	private static final int SECURITY_PARAM = 108;
	BigInteger N;
	/**
	 * NN = N*N, the modulus for every exponentiation on ciphertexts.
	 */
	BigInteger NN;
	BigInteger MN;
	BigInteger phiN;
	BigInteger invPhiN;
	BigInteger pp;
	BigInteger qq;
	BigInteger onePP;
	BigInteger oneQQ;
	BigInteger phiPP;
	BigInteger phiQQ;

	/**
	 * Leaves phiN, pp, qq and the CRT fields null, so generateSecret and generateMofN cannot run
	 * on this instance.
	 */
	Math(BigInteger N)
	{
		this.N = N;
		NN = N.multiply(N);
	}

	Math(Paillier paillier)
	{
		N = paillier.getPublic();
		NN = paillier.getNN();
		phiN = paillier.getPhiN();
		invPhiN = paillier.getInvPhiN();
		MN = phiN.multiply(N);
		BigInteger p = paillier.getP();
		BigInteger q = paillier.getQ();
		pp = paillier.getPP();
		qq = paillier.getQQ();

		// The egcd coefficients at indexes 1 and 2 are crossed with the other modulus, so residues
		// mod pp and mod qq can be recombined in generateMofN.
		BigInteger[] egcdResult = com.quanetix.common.Math.egcd(pp, qq);
		BigInteger X = egcdResult[1];
		BigInteger Y = egcdResult[2];

		onePP = Y.multiply(qq).mod(NN);
		oneQQ = X.multiply(pp).mod(NN);
		// Used to reduce share exponents before modPow modulo pp and qq.
		phiPP = p.multiply(p.subtract(ONE));
		phiQQ = q.multiply(q.subtract(ONE));
	}

	BigInteger generateSecret()
	{
		// The product is returned as a full integer, not reduced modulo anything.
		return phiN.multiply(invPhiN);
	}

	/**
	 * The swap keeps p >= q. N = p*q comes from two 1024-bit probable primes.
	 */
	static Paillier generatePaillierKey()
	{
		Random random = new SecureRandom();
		int primeBits = 1024;
		BigInteger p, q;
		for (;;)
		{
			p = BigInteger.probablePrime(primeBits, random);
			q = BigInteger.probablePrime(primeBits, random);
			if (p.compareTo(q) < 0)
			{
				BigInteger temp = p;
				p = q;
				q = temp;
			}
			BigInteger ptag = p.subtract(ONE);
			BigInteger qtag = q.subtract(ONE);
			BigInteger M = ptag.multiply(qtag);
			if (MOFN_EXPONENT.gcd(M).equals(ONE))
				break;
		}
		BigInteger N = p.multiply(q);
		return new Paillier(N, p, q);
	}

	/**
	 * Each share is shares[i] = secret + sum over j of ((i+1)*coeffs[j])^(j+1), with each
	 * coefficient below maxCoeff. For example, with m=2 and n=3 there is one coefficient c, and
	 * the shares are secret+c, secret+2c and secret+3c. With m=1 every share equals the secret.
	 */
	BigInteger[] generateLISS(int n, int m, BigInteger secret)
	{
		BigInteger[] shares = new BigInteger[n];

		BigInteger delta = com.quanetix.common.Math.factorial(n);
		BigInteger maxCoeff = delta.multiply(N.shiftLeft(SECURITY_PARAM + n));

		int coeffCount = m - 1;
		BigInteger[] coeffs = new BigInteger[coeffCount];
		for (int j = 0; j < coeffCount; j++)
		{
			coeffs[j] = CryptoRandom.generateBigInteger(maxCoeff);
		}

		for (int i = 0; i < n; i++)
		{
			shares[i] = secret;
			for (int j = 0; j < coeffCount; j++)
			{
				shares[i] = shares[i].add(coeffs[j].multiply(BigInteger.valueOf(i + 1)).pow(j + 1));
			}
		}
		return shares;
	}

	public void generateMofN(PartyNode node, BigInteger d)
	{
		// Draws a random check base v below NN and splits d into one share per child. Child i
		// (whose index is i+1) receives share si and vi = v^si, computed separately modulo pp and
		// qq and joined with onePP and oneQQ.
		int n = node.children.size();

		node.v = CryptoRandom.generateBigInteger(NN);
		BigInteger[] shares = generateLISS(n, node.m, d);

		for (int i = 0; i < n; i++)
		{
			BigInteger si = shares[i];

			BigInteger pTemp = node.v.modPow(si.mod(phiPP), pp);
			BigInteger qTemp = node.v.modPow(si.mod(phiQQ), qq);
			BigInteger vi = pTemp.multiply(onePP).add(qTemp.multiply(oneQQ).mod(NN));

			PartyNode partyNode = node.children.get(i);
			partyNode.s = si;
			partyNode.vi = vi;
		}
	}

	/**
	 * x = u^(2*n!*s) mod NN. The proof commits to a = u^r and b = v^r, takes the challenge e =
	 * SHA-256(a, b, u, x), and answers with z = exp*e + r. Here r is drawn with argument
	 * 3*bitLength(N)+256, which is 6400 for a 2048-bit N.
	 */
	void calculatePartyResult(BigInteger u, Party party, PartyResult result)
	{
		BigInteger fn = com.quanetix.common.Math.factorial(party.n);
		BigInteger exp = party.s.multiply(fn).multiply(TWO);

		BigInteger xi = u.modPow(exp, NN);

		int N_bits = N.bitLength();
		BigInteger r = CryptoRandom.generateBigInteger(N_bits * 3 + 256);

		BigInteger a = u.modPow(r, NN);
		BigInteger b = party.v.modPow(r, NN);
		BigInteger uTilda = xi;
		byte[] hash = new SHA256()
				.update(a)
				.update(b)
				.update(u)
				.update(uTilda)
				.end();
		BigInteger e = Converter.binToBigNum(hash);

		result.x = xi;
		// z is kept as an unreduced integer, so the verifier can recompute u^z without knowing the
		// group order.
		result.z = exp.multiply(e).add(r);
		result.c = e;
	}

	/**
	 * Returns n! * product over the other present children j of (x-j)/(i-j). For example, with
	 * n=3, children 1 and 2 present and x=0: i=1 gives 6*(0-2)/(1-2) = 12, and i=2 gives
	 * 6*(0-1)/(2-1) = -6. Then 12(S+c) - 6(S+2c) = 6S, which is n! times the secret.
	 */
	private static BigInteger lambdaForNode(PartyNode node, int i, int x)
	{
		int n = node.children.size();
		BigInteger numerator = com.quanetix.common.Math.factorial(n);
		BigInteger denominator = ONE;

		for (PartyNode child : node.children)
		{
			if (!child.presentPartyResult)
				continue;
			if (i == child.index)
				continue;
			numerator = numerator.multiply(BigInteger.valueOf(x - child.index));
			denominator = denominator.multiply(BigInteger.valueOf(i - child.index));
		}
		return numerator.divide(denominator);
	}

	/**
	 * Holds one group's combined power w of the ciphertext and the multiplier delta = 4*(n!)^2
	 * that w carries on top of the secret.
	 */
	final static class CalcInfo
	{
		BigInteger w;
		BigInteger delta;
	}

	/**
	 * Each present child's proof is checked before its x is raised to 2*lambda and multiplied into
	 * w. A failed proof throws SecurityException before the count check runs. With n=3 the
	 * exponents add up to 2*n!*S*2*n! = 144*S, which matches delta.
	 */
	CalcInfo calculateInfo(BigInteger ciphertext, PartyNode node)
	{
		BigInteger w = ONE;
		// This single PartyResult is overwritten for each child and serves only as a carrier for
		// verification.
		PartyResult partyResult = new PartyResult();
		int n = node.children.size();
		int present = 0;

		for (PartyNode child : node.children)
		{
			if (!child.presentPartyResult)
				continue;
			present++;
			partyResult.index = child.index;
			partyResult.c = child.c;
			partyResult.x = child.x;
			partyResult.z = child.z;
			verifyPartyResult(ciphertext, n, node.v, child.vi, partyResult);
			BigInteger lam = lambdaForNode(node, child.index, 0);
			lam = lam.multiply(TWO);
			w = w.multiply(child.x.modPow(lam, NN)).mod(NN);
		}
		// Fewer than m results cannot rebuild the group's share.
		if (present < node.m)
			throw new IllegalArgumentException("Not enough party results");
		BigInteger fn = com.quanetix.common.Math.factorial(n);

		CalcInfo calcInfo = new CalcInfo();
		calcInfo.w = w;
		calcInfo.delta = fn.multiply(fn).multiply(FOUR);

		return calcInfo;
	}

	/**
	 * Raises each group's w to lcm/delta, so every factor carries the same multiplier L. The
	 * product then goes through Paillier's (mul-1)/N step, and divP divides by L modulo N. For
	 * example, groups with n=3 and n=2 have deltas 144 and 16, so L=144 and the exponents are 1
	 * and 9.
	 */
	BigInteger calculate(ArrayList<CalcInfo> calcInfos)
	{
		BigInteger lcmValue = ONE;

		for (CalcInfo group : calcInfos)
		{
			lcmValue = com.quanetix.common.Math.lcm(lcmValue, group.delta);
		}

		BigInteger mul = ONE;
		for (CalcInfo group : calcInfos)
		{
			BigInteger d = lcmValue.divide(group.delta);
			mul = mul.multiply(group.w.modPow(d, NN)).mod(NN);
		}

		BigInteger dec = mul.subtract(ONE).divide(N);
		return com.quanetix.common.Math.divP(dec, lcmValue, N);
	}

	/**
	 * Recomputes the commitments as u^z / x^c and v^z / (vi^(2*n!))^c modulo NN. When vi = v^s and
	 * x = u^(2*n!*s), these equal u^r and v^r, so the rehashed challenge equals c.
	 */
	private void verifyPartyResult(BigInteger u, int n, BigInteger v, BigInteger vi, PartyResult partyResult)
	{
		BigInteger fn = com.quanetix.common.Math.factorial(n);

		BigInteger uTilda = partyResult.x;
		BigInteger vTilda = vi.modPow(fn.multiply(TWO), NN);

		BigInteger a = com.quanetix.common.Math.divP(u.modPow(partyResult.z, NN), uTilda.modPow(partyResult.c, NN), NN);
		BigInteger b = com.quanetix.common.Math.divP(v.modPow(partyResult.z, NN), vTilda.modPow(partyResult.c, NN), NN);

		byte[] hash = new SHA256()
				.update(a)
				.update(b)
				.update(u)
				.update(uTilda)
				.end();
		BigInteger e = Converter.binToBigNum(hash);
		if (e.equals(partyResult.c))
			return;
		throw new SecurityException("Party result verification failed");
	}

	/**
	 * tests
	 */
	public static void main(String[] args)
	{
		// The assert lines check anything only when the JVM runs with assertions enabled.
		Paillier paillier = Generator.generatePaillierKey();

		BigInteger plain = CryptoRandom.generateBigInteger(128);
		BigInteger enc = paillier.encrypt(plain);
		BigInteger dec = paillier.decrypt(enc);
		assert dec.equals(plain);

		// The test tree is an AND of two ORs, and each OR holds two 2-of-3 groups.
		PartyNode root = PartyNode.And("");

		PartyNode or1 = PartyNode.Or("or1");
		PartyNode g1 = PartyNode.Group("g1", 2);
		g1.add(PartyNode.Party("p1"));
		g1.add(PartyNode.Party("p2"));
		g1.add(PartyNode.Party("p3"));
		or1.add(g1);
		PartyNode g2 = PartyNode.Group("g2", 2);
		g2.add(PartyNode.Party("p5"));
		g2.add(PartyNode.Party("p6"));
		g2.add(PartyNode.Party("p7"));
		or1.add(g2);
		root.add(or1);

		PartyNode or2 = PartyNode.Or("or2");
		PartyNode g3 = PartyNode.Group("g3", 2);
		g3.add(PartyNode.Party("p8"));
		g3.add(PartyNode.Party("p9"));
		g3.add(PartyNode.Party("p10"));
		or2.add(g3);
		PartyNode g4 = PartyNode.Group("g4", 2);
		g4.add(PartyNode.Party("p11"));
		g4.add(PartyNode.Party("p12"));
		g4.add(PartyNode.Party("p13"));
		or2.add(g4);
		root.add(or2);

		Generator generator = new Generator(root);
		generator.generate(paillier, 2);

		ArrayList<Party> parties = generator.getParties();
		Coordinator coordinator = generator.getCoordinator();

		// The loop stops one short of the list's end and skips spares, so the decryption is
		// rebuilt without every party result.
		for (int i = 0; i < parties.size() - 1; i++)
		{
			Party party = parties.get(i);
			if (party.isSpare())
				continue;
			PartyResult partyResult = party.calculate(enc);
			coordinator.setPartyResult(partyResult);
		}

		dec = coordinator.calculate(enc);
		assert dec.equals(plain);
	}
}
