// stubs/kmip-server: the README's example, the library in KMIP mode against this server.
package com.quanetix.kmipserver;

import com.quanetix.provider.UBCryptoProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Starts the server in-process, creates the provider from the server's client.ini and runs a few
 * jobs: AES-GCM encrypt and decrypt, an EC key pair with ECDSA sign and verify, the key store's
 * aliases.
 */
public final class KmipExample {
    public static void main(String[] args) throws Exception {
        KmipServer server = KmipServer.start(Files.createTempDirectory("kmip-example"), 0, KmipServer.DEFAULT_PASSWORD, "test");
        try {
            UBCryptoProvider provider = new UBCryptoProvider(server.getConfigFile().toString());
            KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
            keyStore.load(null, KmipServer.DEFAULT_PASSWORD.toCharArray());
            byte[] message = "hello, partition".getBytes(StandardCharsets.UTF_8);

            // AES-256 key generated in the partition, named through the key store
            KeyGenerator keyGen = KeyGenerator.getInstance("AES", provider);
            keyGen.init(256);
            SecretKey aes = keyGen.generateKey();
            keyStore.setKeyEntry("example-aes", aes, null, null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", provider);
            cipher.init(Cipher.ENCRYPT_MODE, aes);
            byte[] encrypted = cipher.doFinal(message);
            cipher.init(Cipher.DECRYPT_MODE, aes, cipher.getParameters());
            System.out.println("AES-GCM: " + encrypted.length + " bytes encrypted, decrypted \""
                + new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8) + "\"");

            // EC P-256 key pair generated in the partition: signed there, verified in software
            KeyPairGenerator pairGen = KeyPairGenerator.getInstance("EC", provider);
            pairGen.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = pairGen.generateKeyPair();
            Signature signer = Signature.getInstance("SHA256withECDSA", provider);
            signer.initSign(pair.getPrivate());
            signer.update(message);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(pair.getPublic());
            verifier.update(message);
            System.out.println("ECDSA: signature verified " + verifier.verify(signature));

            System.out.println("Key store aliases: " + Collections.list(keyStore.aliases()));
        }
        finally {
            server.stop();
        }
    }
}
