/*
 * Provides RSA key generation and public key construction, plus raw, PKCS#1 and OAEP encryption
 * and PKCS#1 and PSS signing, all through JCA objects from SystemProvider. It also builds OAEP,
 * PKCS#1 signature and PSS blocks by hand, using the private mgf1 mask generator. Checked JCA
 * exceptions are rethrown as ProviderException. signPss and verifyPss treat a ProviderException
 * from PSS initialisation as the cue to fall back to manual PSS padding with the raw RSA
 * operation. recover rebuilds a full CRT private key from n, e and d by factoring n.
 */
package com.quanetix.common.crypto;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public final class RSA {
        
    // Random and prime generation
    public static KeyPair generate(int bits) {
    	KeyPairGenerator gen = SystemProvider.KeyPairGenerator.getInstance("RSA");
    	// Only the modulus size is given, so the generator uses its default public exponent.
    	gen.initialize(bits);
    	return gen.generateKeyPair();
    }
        
    public static RSAPublicKey newPublicKey(BigInteger modulus, BigInteger publicExponent) {
    	KeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);
    	try {
    	    // A rejected modulus/exponent pair surfaces as an unchecked ProviderException instead
    	    // of InvalidKeySpecException.
    	    return (RSAPublicKey)SystemProvider.KeyFactory.getInstance("RSA").generatePublic(spec);
    	} catch (InvalidKeySpecException e) {
    	    throw new java.security.ProviderException(e);
    	}
    }
    
    /**
     * Fills out[outOffset, outOffset+outLen) with Hash(in slice || 4-byte counter) blocks, the
     * counter starting at zero. Only the counter's low byte is incremented. With hashLen 32 and
     * outLen 70, three passes copy 32, 32 and 6 bytes using counters 0, 1 and 2.
     */
    private static void mgf1(Hash.Type mgfHashType, byte[] in, int inOffset, int inLen, byte[] out, int outOffset, int outLen) {
        byte[] counterBuf = new byte[4];
        int hashLen = mgfHashType.getSize();
        byte[] hashBuf = new byte[hashLen];
        while (outLen > 0) {
            int blockLen = outLen; 
            
            if( blockLen > hashLen ) { 
                blockLen = hashLen; 
            }

            // A fresh Hash per block makes each block digest only the input slice and the current
            // counter.
            new Hash(mgfHashType).update(in, inOffset, inLen).update(counterBuf).end(hashBuf, 0);

            System.arraycopy(hashBuf, 0, out, outOffset, blockLen);
            // Subtracting the full hashLen rather than blockLen drives outLen to zero or below
            // after a short final block, which ends the loop.
            outLen -= hashLen;
            outOffset += hashLen;
            counterBuf[3]++;
        }
    }
    
    public static byte[] padOaep(int outLen, byte[] in, Hash.Type hashType, Hash.Type mgfHashType, byte[] label) {
        // The seed is random and one hash length long, as OAEP requires.
        return padOaep(outLen, in, hashType, mgfHashType, label, CryptoRandom.generate(hashType.getSize()));
    }
    
    /**
     * Builds 00 || maskedSeed || maskedDB, where DB = lHash || zeros || 01 || M. The length check
     * requires 2*hlen + 2 + M bytes, so SHA-256 with a 256-byte block allows at most 190 message
     * bytes.
     */
    public static byte[] padOaep(int outLen, byte[] in, Hash.Type hashType, Hash.Type mgfHashType, byte[] label, byte[] seed) {
        int hlen = hashType.getSize();
        if (1 + hlen + hlen+1 + in.length > outLen) {
            throw new IllegalArgumentException("Input too long");
        }
        
        byte[] out = new byte[outLen];
        
        // out = 00 || maskedSeed || maskedDB
        int mseed = 1;
        int mdb = mseed + hlen;
        int dblen = outLen-1-hlen;
        // mm is where the right-aligned message starts; for outLen 256, hlen 32 and a 10-byte
        // message, mdb = 33, dblen = 223 and mm = 246.
        int mm = mdb + dblen - in.length;
        
        out[0] = 0;
                
        // out[hlen+1...] = mdb = HASH(label) || 00... || 01 || M
        // out[1...hlen] = mseed = random
        mgf1(mgfHashType, seed, 0, hlen, out, mdb, dblen);
        // The DB region already holds MGF1(seed), so XORing lHash, the 01 separator and M into it
        // gives maskedDB directly, because the zero padding bytes stay equal to the mask.
        byte[] lhash = new Hash(hashType).update(label).end();
        for (int i = 0; i < hlen; i++) {
            out[mdb+i] ^= lhash[i];
        }
        out[mm - 1] ^= 0x01;
        for (int i = 0; i < in.length; i++) {
            out[mm+i] ^= in[i];
        }
        
        // The seed mask must come from the finished maskedDB, so this step has to follow the DB
        // XORs.
        mgf1(mgfHashType, out, mdb, dblen, out, mseed, hlen);
        for (int i = 0; i < hlen; i++) {
            out[mseed+i] ^= seed[i];
        }
        
        return out;
    }
    
    /**
     * Expects 00 02 PS 00 M and counts the nonzero PS bytes from index 2. At least 8 are required,
     * hence the 11-byte minimum. padding == in.length - 2 means no zero separator was found. For a
     * 16-byte block with 10 padding bytes, the zero sits at index 12 and M is bytes 13 to 15.
     */
    public static byte[] unpadPkcs1Enc(byte[] in) {
        if (in.length < 11) {
            throw new java.security.ProviderException("Unpad error");
        }
        if (in[0] != 0) {
            throw new java.security.ProviderException("Unpad error");
        }
        if (in[1] != 2) {
            throw new java.security.ProviderException("Unpad error");
        }
        int padding = 0;
        for (int i = 2; i < in.length; i++) {
            if (in[i] == 0) {
                break;
            }
            padding++;
        }
        if (padding < 8 || padding == in.length - 2) {
            throw new java.security.ProviderException("Unpad error");
        }
        
        return Arrays.copyOfRange(in, 3+padding, in.length);
    }
    
    /**
     * Reverses padOaep: the seed comes from maskedSeed XOR MGF1(maskedDB), then DB = maskedDB XOR
     * MGF1(seed). A block shorter than 2*hlen + 2 gives IllegalArgumentException, and every other
     * mismatch gives ProviderException.
     */
    public static byte[] unpadOaep(byte[] in, Hash.Type hashType, Hash.Type mgfHashType, byte[] label) {
        int hlen = hashType.getSize();
        if (1 + hlen + hlen + 1 > in.length) {
            throw new IllegalArgumentException("Input too small");
        }
        
        // bad starts as the leading byte, which must be zero, and then collects any lHash
        // difference.
        byte bad = in[0];
        
        // out = 00 || maskedSeed || maskedDB
        int mseed = 1;
        int db = mseed + hlen;
        int dblen = in.length-1-hlen;
        
        byte[] seed = new byte[hlen];
        mgf1(mgfHashType, in, db, dblen, seed, 0, hlen);
        for (int i = 0; i < hlen; i++) {
            seed[i] ^= in[mseed+i];
        }
        
        byte[] mdb = new byte[dblen];
        mgf1(mgfHashType, seed, 0, hlen, mdb, 0, dblen);
        for (int i = 0; i < dblen; i++) {
            mdb[i] ^= in[db+i];
        }
        
        byte[] lhash = new Hash(hashType).update(label).end();
        for (int i = 0; i < hlen; i++) {
            // bad ends nonzero if any lHash byte differs, since a differing pair XORs to a nonzero
            // value.
            bad |= mdb[i] ^ lhash[i];
        }
        
        int i;
        for (i = hlen; i < dblen; i++) {
            if (mdb[i] != 0) {
                break;
            }
        }
        
        // i == dblen means DB held only zeros after lHash with no 01 separator. The returned
        // message may be empty when 01 is the last byte.
        if (bad != 0 || i == dblen || mdb[i] != 0x01) {
            throw new java.security.ProviderException("Unpad error");
        }
        
        return Arrays.copyOfRange(mdb, i+1, dblen);
    }
    
    /**
     * With a null param the cipher is initialised from the key alone. A bad key, padding or length
     * therefore surfaces as ProviderException, not a checked exception.
     */
    private static byte[] cipherOperation(Key key, String padding, int mode, AlgorithmParameterSpec param, byte[] in) {
        Cipher cipher = SystemProvider.Cipher.getInstance("RSA/ECB/" + padding);
        
        try {
            if (param == null) {
                cipher.init(mode, key);
            } else {
                cipher.init(mode, key, param);
            }
            return cipher.doFinal(in);
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            throw new java.security.ProviderException(e);
        }
    }
    
    public static byte[] encryptRaw(PublicKey rsa, byte[] in) {
        return cipherOperation(rsa, "NOPadding", Cipher.ENCRYPT_MODE, null, in);
    }
    
    public static byte[] decryptRaw(PrivateKey rsa, byte[] in) {
        return cipherOperation(rsa, "NOPadding", Cipher.DECRYPT_MODE, null, in);
    }
    
    public static byte[] encryptPkcs1(PublicKey rsa, byte[] in) {
        return cipherOperation(rsa, "PKCS1Padding", Cipher.ENCRYPT_MODE, null, in);
    }
    
    public static byte[] decryptPkcs1(PrivateKey rsa, byte[] in) {
        return cipherOperation(rsa, "PKCS1Padding", Cipher.DECRYPT_MODE, null, in);
    }
    
    private static AlgorithmParameterSpec oaepParam(Hash.Type hashType, Hash.Type mgfHashType, byte[] label) {
        // A null label maps to PSpecified.DEFAULT, the empty label.
        return new OAEPParameterSpec(
            hashType.getMdName(),
            "MGF1",
            new MGF1ParameterSpec(mgfHashType.getMdName()),
            label == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(label)
        );
    }
    
    public static byte[] decryptOaep(PrivateKey rsa, byte[] in, Hash.Type hashType, Hash.Type mgfHashType, byte[] label) {
        return cipherOperation(rsa, "OAEPPadding", Cipher.DECRYPT_MODE, oaepParam(hashType, mgfHashType, label), in);
    }
    
    public static byte[] encryptOaep(PublicKey rsa, byte[] in, Hash.Type hashType, Hash.Type mgfHashType, byte[] label) {
        return cipherOperation(rsa, "OAEPPadding", Cipher.ENCRYPT_MODE, oaepParam(hashType, mgfHashType, label), in);
    }
    

    /**
     * The key is set before any parameters. Init and parameter failures become ProviderException,
     * which signPss catches to choose its fallback.
     */
    private static Signature initSign(PrivateKey key, String type, AlgorithmParameterSpec param) {
        Signature signature = SystemProvider.Signature.getInstance(type);
        try {
            signature.initSign(key);
            if (param != null) {
                signature.setParameter(param);
            }
            return signature;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new java.security.ProviderException(e);
        }
    }
    
    /**
     * Same order and exception wrapping as initSign, for verification.
     */
    private static Signature initVerify(PublicKey key, String type, AlgorithmParameterSpec param) {
        Signature signature = SystemProvider.Signature.getInstance(type);
        try {
            signature.initVerify(key);
            if (param != null) {
                signature.setParameter(param);
            }
            return signature;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new java.security.ProviderException(e);
        }
    }
    
    public static byte[] signPkcs1(PrivateKey key, Hash.Type hashType, byte[] in) {
        Signature signature = initSignPkcs1(key, hashType);
        
        try {
            signature.update(in);
            return signature.sign();
        } catch (SignatureException e) {
            throw new java.security.ProviderException(e);
        }
    }
    
    /**
     * A mismatching signature returns false. A SignatureException, such as one for a malformed
     * signature, is rethrown as ProviderException.
     */
    public static boolean verifyPkcs1(PublicKey rsa, Hash.Type hashType, byte[] in, byte[] signature) {
        Signature sig = initVerifyPkcs1(rsa, hashType);
        
        try {
            sig.update(in);
            return sig.verify(signature);
        } catch (SignatureException e) {
            throw new java.security.ProviderException(e);
        }
    }
    
    public static Signature initSignPkcs1(PrivateKey key, Hash.Type hashType) {
        // The algorithm name is the hash type's name followed by "withRSA".
        return initSign(key, hashType.getName() + "withRSA", null);
    }
    
    public static Signature initVerifyPkcs1(PublicKey key, Hash.Type hashType) {
        return initVerify(key, hashType.getName() + "withRSA", null);
    }
    
    /**
     * Lays out 00 01 FF... 00 [hash OID prefix] in. A null hashType places in without a prefix.
     * With outLen 256, a 32-byte hash and a 19-byte prefix, FF fills indices 2 to 203, the zero is
     * at 204, the prefix runs 205 to 223 and the hash 224 to 255.
     */
    public static byte[] padPkcs1Sign(int outLen, byte[] in, Hash.Type hashType) {
        int oidLen = hashType == null ? 0 : hashType.getOid().length;
        // The check leaves outLen - in.length - oidLen - 3 FF bytes, which is always at least 8.
        if (in.length + oidLen + 11 > outLen) {
            throw new IllegalArgumentException("Input too long");
        }
        
        byte[] out = new byte[outLen];
        
        out[0] = 0x00;
        out[1] = 0x01;
        for (int i = 2; i < outLen - in.length - oidLen - 1; i++) {
            out[i] = (byte)0xff;
        }
        out[outLen - in.length - oidLen - 1] = 0x00;
        if (oidLen > 0) {
            System.arraycopy(hashType.getOid(), 0, out, outLen - in.length - oidLen, oidLen);
        }
        System.arraycopy(in, 0, out, outLen - in.length, in.length);
        
        return out;
    }
    
    public static byte[] padPss(int outLen, byte[] in, Hash.Type hashType, Hash.Type mgfHashType, int saltLen) {
        // The salt is saltLen random bytes.
        return padPss(outLen, in, hashType, mgfHashType, CryptoRandom.generate(saltLen));
    }
    
    
    //Zeroes
    final static byte[] pssZeroes = new byte[8];
    
    /**
     * Produces maskedDB || H || BC, where H = Hash(8 zeros || in || salt) and DB = zeros || 01 ||
     * salt. Here in is the message hash. With outLen 256, hlen 32 and a 32-byte salt, H sits at
     * 223 to 254, the 01 at 190, the salt at 191 to 222 and BC at 255.
     */
    public static byte[] padPss(int outLen, byte[] in, Hash.Type hashType, Hash.Type mgfHashType, byte[] salt) {
        int hlen = hashType.getSize();
        if (outLen < hlen + salt.length + 2) {
            throw new IllegalArgumentException("Input too long");
        }
        
        byte[] out = new byte[outLen];
        
        new Hash(hashType)
        .update(pssZeroes)
        .update(in)
        .update(salt)
        .end(out, 0);
        
        
        int hash = outLen - hlen - 1;
        // H is first digested into out[0..hlen) and then moved to its final place, because the
        // next mgf1 call overwrites the front of out.
        System.arraycopy(out, 0, out, hash, hlen);
        // The DB area now holds MGF1(H); since DB is zeros || 01 || salt, XORing in the 01 and the
        // salt below yields maskedDB.
        mgf1(mgfHashType, out, hash, hlen, out, 0, outLen - hlen - 1);
        
        int maskedSalt = outLen - (salt.length + hlen + 1);
        out[maskedSalt - 1] ^= 0x01;
        for (int i = 0; i < salt.length; i++) {
            out[maskedSalt + i] ^= salt[i];
        }
        
        // Bits modulus bits - 1
        out[0] &= 0x7F;
        // Add trailing 0xBC
        out[outLen-1] = (byte)0xBC;
        
        return out;
    }
    
    /**
     * Returns false, rather than throwing, for a wrong trailer, a bad padding, a missing 01 or a
     * hash mismatch; it throws only when the block is too short. test is the message hash that H'
     * is computed over.
     */
    public static boolean unpadPss(byte[] in, Hash.Type hashType, Hash.Type mgfHashType, int saltLen, byte[] test) {
        int hlen = hashType.getSize();
        if (in.length < hlen + saltLen + 2) {
            throw new IllegalArgumentException("Input too small");
        }
        
        if (in[in.length-1] != (byte)0xBC) {
            return false;
        }
        
        int dbLen = in.length-hlen-1;
        
        int hash = dbLen;
        
        byte[] db = new byte[dbLen];
        // Unmasks DB using the stored H at in[dbLen, dbLen+hlen).
        mgf1(mgfHashType, in, hash, hlen, db, 0, dbLen);
        for (int i = 0; i < dbLen; i++) {
            db[i] ^= in[i];
        }
        
        int salt = dbLen-saltLen;
        if (db[salt-1] != 0x01) {
            return false;
        }
        // padPss cleared the top bit after masking, so the unmasked top bit is arbitrary and is
        // cleared before the zero check.
        db[0] &= 0x7f;
        for (int i = 0; i < salt-1; i++) {
            if (db[i] != 0) {
                return false;
            }
        }
        
        // H' is recomputed over the same 8 zeros || hash || salt layout padPss used, with the salt
        // taken from the recovered DB.
        byte[] hash2 = new Hash(hashType)
        .update(pssZeroes)
        .update(test)
        .update(db, salt, saltLen)
        .end();
        
        for (int i = 0; i < hlen; i++) {
            if (hash2[i] != in[hash+i]) {
                return false;
            }
        }
        return true;
    }
    
    private static AlgorithmParameterSpec pssParam(Hash.Type hashType, Hash.Type mgfHashType, int saltLen) {
        MGF1ParameterSpec mgf = new MGF1ParameterSpec(mgfHashType.getMdName());
        // TRAILER_FIELD_BC selects the 0xBC trailer that padPss appends.
        return new PSSParameterSpec(
            hashType.getMdName(),
            "MGF1",
            mgf,
            saltLen,
            PSSParameterSpec.TRAILER_FIELD_BC
        );
    }
    
    public static Signature initSignPss(PrivateKey key, Hash.Type hashType, Hash.Type mgfHashType, int saltLen) {
        return initSign(key, "RSASSA-PSS", pssParam(hashType, mgfHashType, saltLen));
    }
    
    public static Signature initVerifyPss(PublicKey key, Hash.Type hashType, Hash.Type mgfHashType, int saltLen) {
        return initVerify(key, "RSASSA-PSS", pssParam(hashType, mgfHashType, saltLen));
    }
    
    /**
     * If initSignPss throws ProviderException, the input is hashed, PSS-padded to modulus
     * bitLength()/8 bytes (256 for a 2048-bit key) and passed through the raw private-key
     * operation.
     */
    public static byte[] signPss(RSAPrivateKey rsa, byte[] in, Hash.Type hashType, Hash.Type mgfHashType, int saltLen) {
        Signature signature;
        try {
            signature = initSignPss(rsa, hashType, mgfHashType, saltLen);
        } catch (java.security.ProviderException e) {
            byte[] hash = new Hash(hashType).update(in).end();
            byte[] padded = padPss(rsa.getModulus().bitLength()/8, hash, hashType, mgfHashType, saltLen);
            // A raw private-key "decryption" is exponentiation by d, which is the RSA signature
            // primitive.
            return decryptRaw(rsa, padded);
        }
            
        try {
            signature.update(in);
            return signature.sign();
        } catch (SignatureException e) {
            throw new java.security.ProviderException(e);
        }
    }

    public static boolean verifyPss(RSAPublicKey rsa, byte[] in, Hash.Type hashType, Hash.Type mgfHashType, int saltLen,byte[] signature) {
        Signature sig;
        try {
            sig = initVerifyPss(rsa, hashType, mgfHashType, saltLen);
        } catch (java.security.ProviderException e) {
            byte[] hash = new Hash(hashType).update(in).end();
            // The raw public operation recovers the encoded block, which unpadPss then checks
            // against the hash of in.
            byte[] padded = encryptRaw(rsa, signature);
            return unpadPss(padded, hashType, mgfHashType, saltLen, hash);
        }
        
        try {
            sig.update(in);
            return sig.verify(signature); 
        } catch (SignatureException e) {
            throw new java.security.ProviderException(e);
        }
    }
    
    /**
     * Draws a random base a and takes t = (ed-1)/2. When a^t mod n is ±1, or its square is not 1,
     * t is halved while it stays even; otherwise v is a nontrivial root of 1 and gcd(v-1, n) is a
     * factor. For n = 15, e = d = 3, a = 2: t = 4 gives 1, t = 2 gives 4 and 4² ≡ 1, so p = gcd(3,
     * 15) = 3 and q = 5.
     */
    public static RSAPrivateCrtKeySpec recover(BigInteger n, BigInteger e, BigInteger d) {
        // Factor n from the private exponent by searching for a nontrivial square root of 1 mod n
        
        // Vars
        // p, q dependencies
        BigInteger t;       
        BigInteger p = null;
        BigInteger q;
        
        // Temporary variables
        BigInteger a;
        BigInteger n_minus_one;
        BigInteger i;
        int k;
        BigInteger v;
        BigInteger pminusone;
        BigInteger qminusone;
        BigInteger phi;
        
        // Result struct
        BigInteger dp;
        BigInteger dq;
        BigInteger qinv;
        
        int iterations;    
        boolean test;
        boolean found = false;
        
        // The number of bases tried is capped at 128 per modulus bit, for example 262144 for a
        // 2048-bit n.
        iterations = n.bitLength() * 128;
        
        n_minus_one = n.subtract(BigInteger.ONE);
        
        for (i = BigInteger.ZERO; i.compareTo(BigInteger.valueOf(iterations)) < 0 && !found; i = i.add(BigInteger.ONE)) {
            
            do {
                // A zero base is redrawn because its powers are always zero.
                a = CryptoRandom.generateBigInteger(n_minus_one);
            } while(a.signum() == 0);
            
            // For a valid key e*d - 1 is a multiple of an even number, so it can be halved. t is
            // halved further below while it stays even, starting again for each base.
            t = e.multiply(d).subtract(BigInteger.ONE).shiftRight(1);
                
            while(true) {
                test = false;
                
                v = a.modPow(t, n);
                
                if (v.equals(BigInteger.ONE) || n.subtract(v).equals(BigInteger.ONE)) {
                    test = true;
                } else {
                    if(v.multiply(v).mod(n).equals(BigInteger.ONE)) {
                        test = false;
                    } else {
                        test = true;
                    }
                }
                                
                if (test) {
                    // An odd t cannot be halved, so the inner loop breaks and the outer loop tries
                    // a new base.
                    k = t.getLowestSetBit();
                    if (k == 0) {
                        break;
                    } else {
                        t = t.shiftRight(1);
                    }
                } else {
                    // p is dividor
                    p = n.gcd( v.subtract(BigInteger.ONE) );
                    found = true;
                    break;
                }
            }
        }
                   
        // Can't find factor of n
        if (!found) {
            throw new ArithmeticException("P not found");
        }
                   
        // The factor is confirmed by exact division and then probable-primality checks with
        // certainty 10 on both parts.
        q = n.divide(p);
                        
        if (!p.multiply(q).equals(n)) {
            throw new ArithmeticException("Q not found");
        }
        
        if (!p.isProbablePrime(10)) {
            throw new ArithmeticException("P not found");
        }
        if (!q.isProbablePrime(10)) {
            throw new ArithmeticException("Q not found");
        }
        
        // p must be the larger factor
        if (p.compareTo(q) < 0) {
            BigInteger temp = p;
            p = q;
            q = temp;
        }
        
        // Minus 1
        pminusone = p.subtract(BigInteger.ONE);
        qminusone = q.subtract(BigInteger.ONE);
        
        // Euler
        phi = pminusone.multiply(qminusone);
        
        // Reduce d modulo phi
        d = d.mod(phi);
        
        dp = d.mod(pminusone);
        dq = d.mod(qminusone);
        qinv = q.modInverse(p);
        
        return new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, qinv);
    }
}
