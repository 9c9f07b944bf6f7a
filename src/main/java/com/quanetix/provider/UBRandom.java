package com.quanetix.provider;

import com.quanetix.client.Partition;

import java.security.SecureRandomSpi;

/**
 * Random numbers from the default partition. Registered by class name, so it takes no partition
 * of its own.
 */
public final class UBRandom extends SecureRandomSpi {

    @Override
    protected void engineSetSeed(byte[] seed) {
        // Each call looks up the default partition, so seeding always goes to whichever partition
        // is currently the default.
        Partition.getDefault().seedRandom(seed);
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        Partition.getDefault().genRandom(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        // A numBytes of 0 gives an empty array. Seed bytes come from the same generator as
        // nextBytes.
        byte[] seed = new byte[numBytes];
        engineNextBytes(seed);
        return seed;
    }
}
