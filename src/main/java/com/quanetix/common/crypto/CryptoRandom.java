/*
 * Provides one shared SecureRandom for the program, with static helpers that draw bytes, numbers
 * and booleans from it.
 */
package com.quanetix.common.crypto;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

public final class CryptoRandom {

    private CryptoRandom() {
    }

    /**
     * Created once when the class loads; every helper draws from it, and seed adds to it.
     */
    public static SecureRandom instance = getInstance();

    /**
     * Prefers the platform's strong generator, then a DRBG from the SUN provider, then the default
     * SecureRandom.
     */
    public static SecureRandom getInstance() {
        try {
            return SecureRandom.getInstanceStrong();
        }
        catch (NoSuchAlgorithmException e) {
            try {
                return SecureRandom.getInstance("DRBG", "SUN");
            }
            catch (NoSuchAlgorithmException | NoSuchProviderException t) {
                return new SecureRandom();
            }
        }
    }

    public static byte[] generate(int length) {
        byte[] out = new byte[length];
        instance.nextBytes(out);
        return out;
    }

    public static void generate(final byte[] out) {
        instance.nextBytes(out);
    }

    public static void seed(byte[] bytes) {
        // setSeed on a SecureRandom adds to its existing seed rather than replacing it.
        instance.setSeed(bytes);
    }

    public static BigInteger generateBigInteger(final int bits) {
        return new BigInteger(bits, instance);
    }

    public static BigInteger generateBigInteger(final BigInteger bound) {
        // Draws values with as many bits as bound and retries until one is below it. For example,
        // bound 10 has 4 bits, so draws span 0 to 15 and 10 to 15 are rejected; each try succeeds
        // with probability at least one half.
        final int bits = bound.bitLength();
        BigInteger result;
        do {
            result = generateBigInteger(bits);
        }
        while (result.compareTo(bound) >= 0);
        return result;
    }

    public static int generateInt() {
        return instance.nextInt();
    }

    public static int generateInt(final int bound) {
        return instance.nextInt(bound);
    }

    public static long generateLong() {
        return instance.nextLong();
    }

    public static long generateLong(final int bound) {
        return instance.nextInt(bound);
    }

    public static boolean generateBoolean() {
        return instance.nextBoolean();
    }
}
