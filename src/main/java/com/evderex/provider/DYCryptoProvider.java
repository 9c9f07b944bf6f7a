/*
 * JCA provider named "DYADIC" that draws its services from a Partition obtained from the Client
 * singleton. The constructors get that partition either from a config string or from a KeyStore
 * with a password, then register every Service that UBCryptoProvider.register returns for it. The
 * static methods and SelfSign forward client-wide setup and signing to Client and
 * UBCryptoProvider. Each entry point except configure logs through Log.func, records any failure,
 * rethrows it, and calls leave in finally.
 */
package com.evderex.provider;

import com.quanetix.client.Client;
import com.quanetix.client.Partition;
import com.quanetix.common.Log;
import com.quanetix.provider.UBCryptoProvider;
import com.quanetix.provider.UBKeyStoreEntry;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

public final class DYCryptoProvider extends Provider {

	private static final String name = "DYADIC";
	private static final String info = "EvdeRex EKM security provider";

	public DYCryptoProvider() {
		// A null config lets initProvider choose its own configuration source.
		this(null);
	}
	
	public DYCryptoProvider(String config) {
		super(name, Client.getVersionFromManifest(), info);

		Log log = Log.func("DYCryptoProvider").log("configArg", config).end();

		try {
			final Partition p = Client.getInstance().initProvider(config); // throws
			// A null partition leaves the provider registered under its name but with no services,
			// and construction still succeeds.
			if (p == null) return;

			for (Service s : UBCryptoProvider.register(this, p)) {
				putService(s);
			}
		} catch (Exception e) {
			log.failed(e);
			// Precise rethrow lets this compile without a throws clause, because e can only carry
			// what the try block itself may throw.
			throw e;
		} finally {
			log.leave();
		}
	}

	/**
	 * Returns a fresh provider rather than changing this one, which matches the Provider.configure
	 * contract.
	 */
	public Provider configure(String config) {
		return new DYCryptoProvider(config);
	}

    /**
     * Keystore entry type exposed under this package. It holds a private or public key, optionally
     * with KeyParameters, and passes each to UBKeyStoreEntry.
     */
    public static final class KeyEntry extends UBKeyStoreEntry {

        public KeyEntry(PrivateKey priv, com.quanetix.provider.KeyParameters param) { super(priv, param); }
        public KeyEntry(PublicKey pub, com.quanetix.provider.KeyParameters param) { super(pub, param); }

        public KeyEntry(PrivateKey priv) { super(priv); }
        public KeyEntry(PublicKey pub) { super(pub); }
    }

    public X509Certificate SelfSign(PrivateKey key, String algorithm, String subject, BigInteger serial, int daysValidityPeriod) throws CertificateException {
		Log log = Log.func("DYCryptoProvider.SelfSign").log("subject", subject).end();

		try {
			return UBCryptoProvider.selfSign(key, algorithm, subject, serial, daysValidityPeriod);
		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}
    }


	/**
	 * Sets up the client's providers from a list of server addresses, using the given KeyStore for
	 * trust. It is static, so no provider instance is needed.
	 */
	public static void initialize(String[] servers, KeyStore trustmgr) throws MalformedURLException,
	KeyStoreException, NoSuchAlgorithmException {
		Log log = Log.func("DYCryptoProvider.initialize").end();

		try {
			Client.getInstance().initProviders(servers, trustmgr);
		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}
	}

	public DYCryptoProvider(KeyStore pfx, String pfxPassword) {
		this(pfx, pfxPassword, null);
	}

	public DYCryptoProvider(final KeyStore pfx, String pfxPassword, final Set<String> uris) {
		super(name, Client.getVersionFromManifest(), info);

		Log log = Log.func("DYCryptoProvider-pfx").end();

		try {
			// Unlike the config constructor, this one registers services for whatever partition is
			// returned.
			final Partition p = Client.getInstance().initProvider(pfx, pfxPassword, uris); // throws

			for (Service s : UBCryptoProvider.register(this, p)) {
				putService(s);
			}
		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}
	}

	public static void allowPrivateKeyWithoutCertificate(boolean allow) {
		UBCryptoProvider.allowPrivateKeyWithoutCertificate(allow);
	}

	public static void allowPublicKey(boolean allow) {
		UBCryptoProvider.allowPublicKey(allow);
	}
	
}
