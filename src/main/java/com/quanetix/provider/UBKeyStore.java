/*
 * Exposes objects stored in a partition through the standard KeyStore interface. The objects are
 * private keys with their certificate and CA chain, trusted certificates, secret keys and, when
 * allowed, RSA public keys. Each one is wrapped as a UBEntry and cached in a map keyed by the
 * upper-cased alias, so alias lookups ignore case. Single lookups go through findEntry, which
 * tries the cache and then the partition. engineAliases rebuilds the whole map from the partition
 * and reuses it for 30 seconds. Writes import, rename or delete partition objects first and then
 * update the cache, and engineStore only drops the cache.
 */
package com.quanetix.provider;

import com.quanetix.client.BaseObject;
import com.quanetix.client.CertObject;
import com.quanetix.client.Client;
import com.quanetix.client.ECPrivateKeyObject;
import com.quanetix.client.LocateParams;
import com.quanetix.client.ObjectClass;
import com.quanetix.client.ObjectType;
import com.quanetix.client.Partition;
import com.quanetix.client.PrivateKeyObject;
import com.quanetix.client.RSAPrivateKeyObject;
import com.quanetix.client.RSAPublicKeyObject;
import com.quanetix.client.SecretKeyObject;
import com.quanetix.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.SecretKey;

public final class UBKeyStore extends KeyStoreSpi {
	/**
	 * How long engineAliases keeps returning cached names after a full rebuild. For example, after
	 * a rebuild at 100000 ms, calls made before 130000 ms do not query the partition.
	 */
	private static final int CACHE_TIMEOUT = 30000; // milliseconds

	private static final Clock clock = Clock.systemUTC();

	/**
	 * Backing partition. Every lookup, import, rename, delete and login acts on it directly.
	 */
	private Partition partition;
	// Entries keyed by upper-case alias
	private Map<String, UBEntry> cache = new HashMap<>();
	/**
	 * Time of the last full rebuild in epoch milliseconds. It is 0 before the first rebuild or
	 * after engineStore, so the next engineAliases call always reloads. Entries cached by
	 * findEntry do not move it.
	 */
	private long lastCacheClock = 0;

	public UBKeyStore(Partition partition) {
		this.partition = partition;
	}

	/**
	 * Returns the cached entry, or locates the object in the partition and caches it under its own
	 * upper-cased name. Returns null when neither has it. The lock covers only the map access, so
	 * two threads may both locate the same alias, and the later put wins. Failures are logged and
	 * rethrown unchanged.
	 */
	private UBEntry findEntry(String alias) {
		Log log = Log.func("UBKeyStore.findEntry").log("alias", alias).end();
		UBEntry entry = null;
		try {
			synchronized (this) {
				entry = cache.get(alias.toUpperCase());
			}
			if (entry != null) {
				return entry;
			}

			entry = UBEntry.locate(partition, alias);
			if (entry != null) {
				synchronized (this) {
					cache.put(entry.getName().toUpperCase(), entry);
				}
				return entry;
			}

		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log = log.leavePrint();
			if (entry != null)
				log.log("entry", entry.getName());
			log.end();
		}

		return null;
	}

	/**
	 * Lists the entries' stored names in their original case, not the upper-case map keys. The
	 * list is copied, so later cache changes do not alter the enumeration. Callers must hold the
	 * lock, because the map is read without one.
	 */
	private Enumeration<String> getAliases() {
		LinkedList<String> aliases = new LinkedList<String>();
		for (String key : cache.keySet()) {
			aliases.add(cache.get(key).getName());
		}
		return Collections.enumeration(aliases);
	}

	@Override
	public Key engineGetKey(String alias, char[] password) //
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		// A null or empty password skips login and uses whatever session the partition already
		// has.
		if (password != null && password.length != 0) {
			partition.login(password);
		}

		UBEntry entry = findEntry(alias);
		return (entry == null) ? null : entry.getKey();
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		UBEntry entry;
		try {
			entry = findEntry(alias);
		} catch (Exception e) {
			// Lookup failures are unchecked, and this signature declares none, so they are wrapped
			// as ProviderException.
			throw new ProviderException(e);
		}

		return (entry == null) ? null : entry.getChain();
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		UBEntry entry;
		try {
			entry = findEntry(alias);
		} catch (Exception e) {
			throw new ProviderException(e);
		}

		return (entry == null) ? null : entry.getCertificate();
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		UBEntry entry;
		try {
			entry = findEntry(alias);
		} catch (Exception e) {
			throw new ProviderException(e);
		}

		return (entry == null) ? null : entry.object.getInitialDate();
	}

	/** The entry of a key of this partition under its own name, or null for another key. */
	private UBEntry ownEntry(Key key) {
		// Compares uids as well as names, so a different object that happens to carry the key's
		// name is not taken as the key's own entry.
		BaseObject object = keyObject(key);
		UBEntry entry = object == null ? null : findEntry(object.getName());
		return (entry != null && entry.object.getUid() == object.getUid()) ? entry : null;
	}

	/** The partition object of a key of this provider, or null for another key. */
	private static BaseObject keyObject(Key key) {
		// Only the four provider key classes carry a partition object. Any other key, such as a
		// plain JCA key, gives null.
		return key instanceof UBSecretKey ? ((UBSecretKey) key).object //
				: key instanceof UBRSAPublicKey ? ((UBRSAPublicKey) key).object //
				: key instanceof UBRSAPrivateKey ? ((UBRSAPrivateKey) key).object //
				: key instanceof UBECPrivateKey ? ((UBECPrivateKey) key).object : null;
	}

	/**
	 * Touches only the cache. The partition object stays in place.
	 */
	synchronized private void deleteEntryCache(String alias) {
		cache.remove(alias.toUpperCase());
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		Log log = Log.func("UBKeyStore.engineDeleteEntry").log("alias", alias).end();

		try {
			UBEntry entry = findEntry(alias);
			if (entry == null)
				return;

			// The partition object is deleted before the cache is updated. If the delete throws,
			// the entry stays cached and the exception propagates. A missing alias is a no-op.
			entry.delete();
			deleteEntryCache(alias);
		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		UBEntry entry = findEntry(alias);
		return (entry != null);
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		UBEntry entry = findEntry(alias);
		// Secret-key, public-key and orphan private-key entries all count as key entries. Only
		// CERT entries do not.
		return (entry != null && entry.getType() != UBEntry.CERT);
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		UBEntry entry = findEntry(alias);
		return (entry != null && entry.getType() == UBEntry.CERT);
	}

	@Override
	public Enumeration<String> engineAliases() {
		// A fresh rebuild is served from the cache. Otherwise the partition is read below without
		// holding the lock.
		synchronized (this) {
			long now = clock.millis();
			if (now < lastCacheClock + CACHE_TIMEOUT)
				return getAliases();
		}

		Log log = Log.func("UBKeyStore.engineAliases").end();
		try {
			ArrayList<BaseObject> prvKeys = partition.locateObjects(new LocateParams(ObjectClass.PrivateKey));
			ArrayList<BaseObject> certs = partition.locateObjects(new LocateParams(ObjectType.Certificate));

			// This local map shadows the field, so readers keep seeing the old cache until the
			// swap at the end.
			Map<String, UBEntry> cache = new HashMap<String, UBEntry>();

			int certsCount = certs.size();
			for (BaseObject prv : prvKeys) {
				PrivateKeyObject key = (PrivateKeyObject) prv;
				CertObject userCert = null;
				int certIndex = -1;

				// Find a certificate with the key's public key, preferring one with the same name
				try {
					PublicKey pubKey = Client.getPublicKey(key);
					for (int i = 0; i < certsCount; i++) {
						CertObject cert = (CertObject) certs.get(i);

						if (cert == null || !cert.getCert().getPublicKey().equals(pubKey)) {
							continue;
						}

						userCert = cert;
						certIndex = i;
						if (cert.getName().equalsIgnoreCase(key.getName())) {
							break;
						}
					}

				} catch (Exception e) {
				}

				if (userCert == null) {
					// Without a matching certificate, the private key is listed only when orphan
					// keys are allowed. Otherwise it is left out.
					if (UBCryptoProvider.allowedPrivateKeyWithoutCertificate) {
						cache.put(key.getName().toUpperCase(), new UBEntry(key, null, null));
					}
					continue;
				}

				// The claimed certificate's slot is set to null, so no other key can pair with it
				// and it is not listed again as a trusted certificate. The remaining list, null
				// slots included, is what getCaChain searches.
				certs.set(certIndex, null);
				cache.put(key.getName().toUpperCase(), //
						new UBEntry(key, userCert, UBEntry.getCaChain(userCert.getCert(), certs)));
			}

			// Certificates that no private key claimed become trusted-certificate entries. Names
			// collide case-insensitively, and later puts overwrite earlier ones. The order is
			// private keys, then certificates, then secret keys, then public keys.
			for (BaseObject cert : certs) {
				if (cert != null) {
					cache.put(cert.getName().toUpperCase(), new UBEntry((CertObject) cert));
				}
			}

			ArrayList<BaseObject> secretKeys = partition.locateObjects(new LocateParams(ObjectClass.SecretKey));
			for (BaseObject secretKey : secretKeys) {
				cache.put(secretKey.getName().toUpperCase(), new UBEntry((SecretKeyObject) secretKey));
			}

			if (UBCryptoProvider.allowedPublicKey) {
				ArrayList<BaseObject> pub = partition.locateObjects(new LocateParams(ObjectType.RSAPub));
				for (BaseObject pubKey : pub) {
					cache.put(pubKey.getName().toUpperCase(), new UBEntry((RSAPublicKeyObject) pubKey));
				}
			}

			// The map and timestamp are replaced together under the lock. This discards any
			// entries that findEntry added during the rebuild.
			synchronized (this) {
				this.cache = cache;
				lastCacheClock = clock.millis();
				return getAliases();
			}

		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		String alias = null;
		Log log = Log.func("UBKeyStore.engineGetCertificateAlias").end();
		try {
			// Only X.509 certificates can match an entry. Any other certificate type returns null.
			if (!(cert instanceof X509Certificate)) {
				return null;
			}

			synchronized (this) {
				// Searches only what is cached. The partition is asked only when nothing cached is
				// equal.
				for (UBEntry entry : cache.values()) {
					Certificate entryCert = entry.getCertificate();
					if (entryCert == null) {
						continue;
					}
					if (entryCert.equals(cert)) {
						alias = entry.getName();
						return alias;
					}
				}
			}

			// Any failure while searching the partition counts as not found. A match is cached so
			// that later lookups hit.
			try {
				UBEntry entry = UBEntry.locateCertEntryByValue(partition, cert);
				if (entry == null) {
					return null;
				}

				synchronized (this) {
					cache.put(entry.getName().toUpperCase(), entry);
				}
				alias = entry.getName();
				return alias;

			} catch (Exception e) {
				// not found
			}

			return null;

		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			// alias is set before each return, so the exit log records the name found, or null.
			log.leavePrint().log("alias", alias).end();
		}
	}

	@Override
	public void engineSetEntry( //
			String alias, //
			KeyStore.Entry entry, //
			KeyStore.ProtectionParameter protParam) throws KeyStoreException {
		Log log = Log.func("UBKeyStore.engineSetEntry").log("alias", alias).end();

		try {
			// A password is taken only from PasswordProtection. Other protection parameters are
			// ignored.
			char[] password = null;
			if (protParam != null && protParam instanceof KeyStore.PasswordProtection) {
				password = ((KeyStore.PasswordProtection) protParam).getPassword();
			}

			if (entry instanceof KeyStore.PrivateKeyEntry) {
				KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
				engineSetKeyEntry(alias, keyEntry.getPrivateKey(), password, keyEntry.getCertificateChain());
				return;
			}

			if (entry instanceof KeyStore.SecretKeyEntry) {
				KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) entry;
				engineSetKeyEntry(alias, secretKeyEntry.getSecretKey(), password, null);
				return;
			}

			if (entry instanceof KeyStore.TrustedCertificateEntry) {
				KeyStore.TrustedCertificateEntry certEntry = (KeyStore.TrustedCertificateEntry) entry;
				engineSetCertificateEntry(alias, certEntry.getTrustedCertificate());
				return;
			}

			if (!(entry instanceof UBKeyStoreEntry)) {
				throw new KeyStoreException(
						new UnsupportedOperationException("unsupported entry type: " + entry.getClass().getName()));
			}

			// This entry type carries no chain, so a private key stored through it is an orphan.
			// The private key is preferred, and the public key is used only when no private key is
			// set.
			UBKeyStoreEntry keyEntry = (UBKeyStoreEntry) entry;

			Key key = keyEntry.getPrivateKey();
			if (key != null) {
				if (!UBCryptoProvider.allowedPrivateKeyWithoutCertificate) {
					throw new ProviderException("Orphan private key entry is not allowed");
				}

			} else {
				key = keyEntry.getPublicKey();
				if (key != null) {
					if (!UBCryptoProvider.allowedPublicKey) {
						throw new ProviderException("Public key entry is not allowed");
					}
				}
			}

			engineSetKeyEntry(alias, key, password, null, keyEntry.getKeyParameters());

		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}

	};

	@Override
	public void engineSetKeyEntry( //
			String alias, //
			java.security.Key key, //
			char[] password, //
			Certificate[] chain //
	) throws KeyStoreException {
		engineSetKeyEntry(alias, key, password, chain, null);

	}

	/**
	 * Stores a key under alias. It clears a conflicting entry, reuses or renames an existing
	 * partition object where it can, and imports foreign keys with kp. It then imports the chain
	 * and caches the result.
	 */
	public void engineSetKeyEntry( //
			String alias, //
			java.security.Key key, //
			char[] password, //
			Certificate[] chain, //
			KeyParameters kp //
	) throws KeyStoreException {
		Log log = Log.func("UBKeyStore.engineSetKeyEntry").log("alias", alias).log("chain", (chain != null)).end();

		try {
			if (password != null && password.length != 0) {
				partition.login(password);
			}

			UBEntry entry = findEntry(alias);
			// Computed before any deletion below, while the key's own entry is still findable.
			UBEntry own = ownEntry(key);
			if (entry != null) {
				if (entry.getType() == UBEntry.CERT) {
					throw new KeyStoreException("Trusted certificate entry present");
				}

				// different key class or another key: remove the existing entry
				BaseObject object = keyObject(key);
				// Example: the alias holds partition object uid 5. A UBRSAPrivateKey on uid 5
				// keeps the entry; one on uid 7 deletes it. A key of a different class than the
				// stored key also deletes it.
				if (key.getClass() != entry.getKey().getClass() || object != null && object.getUid() != entry.object.getUid()) {
					engineDeleteEntry(alias);
					entry = null;
				}
			}
			// a key of the partition under another name: renamed together with its certificate
			if (own != null && entry == null) {
				deleteEntryCache(own.getName());
				own.changeName(alias);
				entry = own;
			}
			CertObject ownCert = null;
			if (entry != null) {
				// the key's certificate stays when the chain starts with it
				if (entry.userCert != null && chain != null && entry.userCert.getCert().equals(chain[0])) {
					ownCert = entry.userCert;
				} else if (entry.userCert != null) {
					partition.deleteObject(entry.userCert);
				}
				// The entry is re-cached under alias at the end.
				deleteEntryCache(entry.getName());
			}

			X509Certificate userX509 = null;
			ArrayList<X509Certificate> caChain = null;
			if (chain != null) {
				// chain[0] is the key's own certificate and the rest form the CA chain. Every
				// element must be an X509Certificate or the cast throws. A one-element chain
				// leaves caChain null.
				userX509 = (X509Certificate) chain[0];
				if (chain.length > 1) {
					caChain = new ArrayList<>();
					for (int i = 1; i < chain.length; i++) {
						caChain.add((X509Certificate) chain[i]);
					}
				}
			}

			// Provider keys are already partition objects and are only renamed to alias. Their
			// cached entry under the old name is dropped first. For secret and public keys, any
			// chain is ignored.
			if (key instanceof UBSecretKey) {
				SecretKeyObject object = ((UBSecretKey) key).object;
				deleteEntryCache(object.getName());
				partition.changeObjectName(object, alias);
				entry = new UBEntry(object);

			} else if (key instanceof UBRSAPublicKey) {
				RSAPublicKeyObject object = ((UBRSAPublicKey) key).object;
				deleteEntryCache(object.getName());
				partition.changeObjectName(object, alias);
				entry = new UBEntry(object);

			} else if (key instanceof UBRSAPrivateKey) {
				RSAPrivateKeyObject object = ((UBRSAPrivateKey) key).object;
				deleteEntryCache(object.getName());
				partition.changeObjectName(object, alias);

				// A kept certificate is reused. Otherwise chain[0], if given, is imported under
				// alias; with no chain, the entry has no certificate.
				CertObject userCert = (ownCert != null || userX509 == null) ? ownCert : partition.importCert(alias, userX509);
				entry = new UBEntry(object, userCert, caChain);

			} else if (key instanceof UBECPrivateKey) {
				ECPrivateKeyObject object = ((UBECPrivateKey) key).object;
				deleteEntryCache(object.getName());
				partition.changeObjectName(object, alias);

				CertObject userCert = (ownCert != null || userX509 == null) ? ownCert : partition.importCert(alias, userX509);
				entry = new UBEntry(object, userCert, caChain);

			} else if (key instanceof ECPrivateKey) {
				// Foreign keys are imported as new partition objects named alias, with kp, and
				// chain[0] is imported under the same name.
				ECPrivateKeyObject object = partition.importEcKey(alias, (ECPrivateKey) key, kp);
				CertObject userCert = (userX509 == null) ? null : partition.importCert(alias, userX509);
				entry = new UBEntry(object, userCert, caChain);

			} else if (key instanceof RSAPrivateCrtKey) {
				RSAPrivateKeyObject object = partition.importRsaKey(alias, (RSAPrivateCrtKey) key, kp);
				CertObject userCert = (userX509 == null) ? null : partition.importCert(alias, userX509);
				entry = new UBEntry(object, userCert, caChain);

			} else if (key instanceof RSAPublicKey) {
				// This check also covers direct callers of engineSetKeyEntry, not only
				// engineSetEntry.
				if (!UBCryptoProvider.allowedPublicKey) {
					throw new ProviderException("Public key is not allowed");
				}

				RSAPublicKeyObject object = partition.importPubRsaKey(alias, (RSAPublicKey) key, kp);
				entry = new UBEntry(object);

			} else if (key instanceof SecretKey) {
				// The object type is looked up from the JCA algorithm name, and the raw key bytes
				// come from getEncoded.
				SecretKeyObject object = partition.importSecretKey(alias, //
						ObjectType.get(key.getAlgorithm()), //
						key.getEncoded(), //
						kp);
				entry = new UBEntry(object);

			} else {
				throw new KeyStoreException("Unsupported key type");
			}

			if (caChain != null) {
				for (Certificate certificate : caChain) {
					try {
						// CA certificates are imported without a name. A failed import is ignored,
						// so the key already stored is kept.
						partition.importCert(null, (X509Certificate) certificate);
					} catch (Exception e) {
						// not fatal
					}
				}
			}

			synchronized (this) {
				cache.put(alias.toUpperCase(), entry);
			}

		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}

	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		Log log = Log.func("UBKeyStore.engineSetCertificateEntry").log("alias", alias).end();
		try {
			UBEntry entry = findEntry(alias);
			if (entry != null) {
				// A key entry is never replaced by a certificate. An existing certificate entry is
				// deleted and then re-imported.
				if (entry.getType() != UBEntry.CERT) {
					throw new KeyStoreException("Private or secret key entry present");
				}

				engineDeleteEntry(alias);
			}

			// The certificate must be an X509Certificate or the cast throws.
			CertObject object = partition.importCert(alias, (X509Certificate) cert);
			entry = new UBEntry(object);
			synchronized (this) {
				cache.put(alias.toUpperCase(), entry);
			}

		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) //
			throws IOException, NoSuchAlgorithmException, CertificateException {
		// Nothing is written to the stream, because each set and delete already acted on the
		// partition. Clearing the cache and timestamp makes the next lookup or listing read the
		// partition again.
		synchronized (this) {
			cache.clear();
			lastCacheClock = 0;
		}
	}

	@Override
	public void engineSetKeyEntry( //
			String alias, //
			byte[] key, //
			Certificate[] chain) throws KeyStoreException {
		// Pre-encoded key bytes are always rejected.
		throw new KeyStoreException("Not supported");
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) //
			throws IOException, NoSuchAlgorithmException, CertificateException {
		// The stream is ignored. Loading only logs in when a non-empty password is given.
		if (password != null && password.length != 0) {
			partition.login(password);
		}
	}

	@Override
	public int engineSize() {
		// Counts through engineAliases, so it may trigger a full rebuild from the partition.
		return Collections.list(engineAliases()).size();
	}

}
