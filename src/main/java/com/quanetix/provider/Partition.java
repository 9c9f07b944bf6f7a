/*
 * Keeps a class-wide registry of partitions, each keyed by the OU of the first certificate in a
 * PKCS#12 store and holding key managers built from that store plus a JWT obtained at login.
 * registerPfx loads the store, reads the OU and creates a partition only once per name.
 * registerSimulator does the same for a single partition that has no store. After login succeeds,
 * transmit attaches the stored token to every request that has no authentication of its own,
 * renewing it first once its deadline has passed, and hands the message to Client.transmit. read
 * and locate build GetAttributes, Get and Locate batches on top of transmit.
 */
package com.quanetix.provider;

import com.quanetix.common.Base64;
import com.quanetix.common.JSON;
import com.quanetix.common.Log;
import com.quanetix.common.STR;
import com.quanetix.common.crypto.X509;
import com.quanetix.provider.kmip.attribute.Authentication;
import com.quanetix.provider.kmip.request.GetAttributesRequest;
import com.quanetix.provider.kmip.request.GetRequest;
import com.quanetix.provider.kmip.request.LocateRequest;
import com.quanetix.provider.kmip.request.RequestItem;
import com.quanetix.provider.kmip.request.RequestMessage;
import com.quanetix.provider.kmip.request.dy.DyLoginRequest;
import com.quanetix.provider.kmip.response.LocateResponse;
import com.quanetix.provider.kmip.response.ResponseItem;
import com.quanetix.provider.kmip.response.ResponseMessage;
import com.quanetix.provider.kmip.response.dy.DyLoginResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;

/**
 * A partition, identified by the OU of the certificate in its .pfx file.
 * Holds the key managers built from the .pfx and the JWT token
 * obtained at login.
 */
public class Partition
{
	/**
	 * Registry keyed by the OU taken from a registered store; only touched inside static
	 * synchronized methods. The simulator partition is held apart and never put here.
	 */
	private static HashMap<String, Partition> partitions = new HashMap<>();
	private static final Clock clock = Clock.systemUTC();
	private static Partition simulator = null;

	/**
	 * Set only by the constructor that takes a store; a partition made by the one-argument
	 * constructor, such as the simulator, leaves it null.
	 */
	KeyManager []keyManagers;
	String name;
	UBKeyStore keyStore;
	/**
	 * Null until a login succeeds and set back to null when a login or renewal fails; read and
	 * written under the instance lock together with jwtValidityClock, the UTC millisecond instant
	 * after which transmit renews the token.
	 */
	private byte jwt[] = null;
	private long jwtValidityClock;

	private Partition(String name)
	{
		this.name = name;
		this.keyStore = new UBKeyStore(this);
	}


	private Partition(
		String name,
		KeyStore pfx,
		final String pfxPass)
		throws KeyStoreException,
		NoSuchAlgorithmException,
		UnrecoverableKeyException
	{
		this(name);
		Log log = Log.func("Partition").log("name", name).end();

		try {
			KeyManagerFactory kmf;
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The key managers are unlocked with the same password that opened the store.
			kmf.init(pfx, pfxPass.toCharArray());
			this.keyManagers = kmf.getKeyManagers();
		} catch (Exception e) {
			log.failed(e);
			throw e;
		}
		finally {
			log.leave();
		}
	}


	private static KeyStore loadPfx(
		String pfxFileName,
		final String pass)
		throws KeyStoreException,
		IOException,
		CertificateException,
		NoSuchAlgorithmException
	{
		Log log = Log.func("Partition.loadPfx").
			log("pfxFileName", pfxFileName).
			log("pass", pass != null).
			end();
		try {
			// A null password is passed on to load as a null char array rather than rejected here.
			char[]passChars = pass == null ? null : pass.toCharArray();
			KeyStore ks = KeyStore.getInstance("pkcs12");
			try (FileInputStream in = new FileInputStream(pfxFileName)) {
				ks.load(in, passChars);
			}
			return ks;

		} catch (Exception e) {
			log.failed(e);
			throw e;
		}
		finally {
			log.leave();
		}
	}


	private static String getNameFromPfx(
			KeyStore pfx,
			String type)
			throws KeyStoreException
	{
		// Only the first alias is examined; no alias at all and an alias with no certificate both
		// give the same "Empty store" error.
		Enumeration<String> aliases = pfx.aliases();
		if (! aliases.hasMoreElements())
			throw new ProviderException("Empty store");
		X509Certificate cert = (X509Certificate) pfx.getCertificate(aliases.nextElement());
		if (cert == null)
			throw new ProviderException("Empty store");
		X500Principal principal = cert.getSubjectX500Principal();
		if (principal == null)
			throw new ProviderException("Invalid prinicpal");
		String ou = X509.getName(principal, type);
		if (ou == null)
			throw new ProviderException("Invalid prinicpal");
		return ou;

	}


	/*
		register a pfx file if not already registered
	 */
	static synchronized Partition
	registerPfx(String pfxFileName, String pass)
		throws CertificateException,
		NoSuchAlgorithmException,
		KeyStoreException,
		IOException,
		UnrecoverableKeyException
	{
		KeyStore pfx = loadPfx(pfxFileName, pass);
		return registerPfx(pfx, pass);
	}


	static synchronized Partition
	get(String name)
	{
		return partitions.get(name);
	}


	/*
		register a pfx if not already registered
	 */
	static synchronized Partition
	registerPfx(KeyStore pfx, String pass)
		throws KeyStoreException,
		UnrecoverableKeyException,
		NoSuchAlgorithmException
	{
		String name = getNameFromPfx(pfx, "OU");
		// An existing partition with this OU is returned as is, and the new store and password are
		// ignored, so a second file with the same OU cannot replace the first one's key managers.
		Partition partition = partitions.get(name);
		if (partition == null) {
			partition = new Partition(name, pfx, pass);
			partitions.put(name, partition);
		}
		return partition;
	}


	/*
		register the simulator partition if not already registered
	 */
	static synchronized Partition
	registerSimulator()
	{
		// Created lazily once and then reused; it gets a key store but no key managers.
		if (simulator== null)
			simulator = new Partition("sumulate");
		return simulator;
	}


	ResponseMessage
	transmit(RequestMessage req)
		throws IOException
	{
		Log log = Log.func("Partition.transmit").end();

		try {
			byte[]jwt;
			long jwtValidityClock;
			// Token and deadline are copied under the lock so they form a consistent pair, and the
			// lock is released before any network call.
			synchronized (this) {
				jwt = this.jwt;
				jwtValidityClock = this.jwtValidityClock;
			}
			// Requests that already carry authentication, such as those built in loginOrRenew, are
			// sent unchanged, which keeps loginRenew from recursing back into renewal; with no
			// token nothing is attached.
			if (req.header.auth == null && jwt != null) {
				// When the token is past its validity, it is renewed before sending, and the
				// renewed token is the one attached to this request.
				if (jwtValidityClock < clock.millis()) {
					// If renewal throws, the exception leaves transmit and this request is not
					// sent.
					loginRenew();
					synchronized (this) {
						jwt = this.jwt;
					}
				}
				// A fresh Authentication is built per request, with the same credential fields the
				// renewal path in loginOrRenew uses.
				req.header.auth = new Authentication();
				req.header.auth.credType = 3;
				req.header.auth.attestationType = -2147483647;
				req.header.auth.attestationAssertion = jwt;
			}
			return Client.transmit(this, req);
		}
		catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}
	}


	ResponseItem
	transmit(RequestItem req)
		throws IOException
	{
		RequestMessage reqMsg = new RequestMessage();
		reqMsg.batch.add(req);

		ResponseMessage respMsg = transmit(reqMsg);
		// Only the first response item is returned, matching the single item placed in the batch.
		return respMsg.batch.get(0);
	}


	private static GetAttributesRequest
	prepareGetAttrRequest(long uid)
	{
		GetAttributesRequest getAttr = new GetAttributesRequest();
		getAttr.uid = UBObject.uidToStr(uid);
		getAttr.names.add("Object Type");
		getAttr.names.add("Cryptographic Algorithm");
		getAttr.names.add("Name");
		getAttr.names.add("Initial Date");
		return getAttr;
	}


	ResponseMessage
	read(long []uids, boolean get)
		throws IOException
	{
		RequestMessage reqMsg = new RequestMessage();

		// Items are added per uid in order, each GetAttributes item followed by its Get item when
		// get is true: for uids {a, b} with get set the batch is attr a, get a, attr b, get b, and
		// with get false it is attr a, attr b.
		for (long uid: uids) {
			GetAttributesRequest getAttr = prepareGetAttrRequest(uid);
			reqMsg.batch.add(getAttr);

			if (get) {
				GetRequest getReq = new GetRequest();
				getReq.uid = UBObject.uidToStr(uid);
				getReq.formatType = 5;

				reqMsg.batch.add(getReq);
			}
		}

		return transmit(reqMsg);
	}


	ResponseMessage
	read(long uid, boolean get)
		throws IOException
	{
		RequestMessage reqMsg = new RequestMessage();

		// Same batch shape as the array overload, for one uid: one or two items.
		GetAttributesRequest getAttr = prepareGetAttrRequest(uid);
		reqMsg.batch.add(getAttr);

		if (get) {
			GetRequest getReq = new GetRequest();
			getReq.uid = UBObject.uidToStr(uid);
			getReq.formatType = 5;

			reqMsg.batch.add(getReq);
		}

		return transmit(reqMsg);
	}


	// locate a number of uids based on kmip object type and alg type.
	long []
	locate(int kmipObjectType, int kmipAlg)
		throws IOException
	{
		Log log = Log.func("Partition.locate").
			log("kmipObjectType", kmipObjectType).
			log("kmipAlg", kmipAlg).
			end();
		try {
			LocateRequest req = UBObject.locateRequest(kmipObjectType, kmipAlg, null);
			// At most 1024 uids are requested; the result array is sized to what the response
			// lists, so it may be empty.
			req.maxItems = 1024;
			// The cast expects the first response item to be a LocateResponse; any other item type
			// raises ClassCastException, which is logged and rethrown.
			LocateResponse resp = (LocateResponse) this.transmit(req);

			long []result = new long[resp.list.size()];
			int index = 0;
			for (String s: resp.list) {
				long uid = UBObject.strToUid(s);
				Log.print("Object").logHex("uid", uid).end();
				result[index++] = uid;
			}
			return result;
		} catch (Exception e) {
			log.failed(e);
			throw e;
		}finally {
			log.leave();
		}
	}


	// locate the first uid matching the request, 0 if none.
	long
	locate(LocateRequest req)
		throws IOException
	{
		long uid = 0;

		Log log = Log.func("Partition.locate").end();
		try {
			LocateResponse resp = (LocateResponse) this.transmit(req);
			// When several uids match, only the first one listed is used.
			if (resp.list.isEmpty())
				return 0;
			uid = UBObject.strToUid(resp.list.get(0));
			return uid;
		} catch (Exception e) {
			log.failed(e);
			throw e;
		}finally {
			// On an exception uid is still 0 when it is logged.
			log.leavePrint().logHex("UID", uid).end();
		}
	}



	// locate a uid based on kmip object type, alg type and alias.
	long
	locate(int kmipObjectType, int kmipAlgType, String alias)
		throws IOException
	{
		long uid = 0;
		Log log = Log.func("Partition.locate").
			log("kmipObjectType", kmipObjectType).
			log("kmipAlgType", kmipAlgType).
			log("alias", alias).
			end();

		try {
			LocateRequest req = UBObject.locateRequest(kmipObjectType, kmipAlgType, alias);
			uid = this.locate(req);
			return uid;

		} catch (Exception e) {
			log.failed(e);
			throw e;
		}finally {
			log.leavePrint().
				logHex("uid", uid).
				end();
		}
	}



	// log in with a password, obtaining a JWT token.
	void
	login(final String password)
		throws IOException
	{
		this.loginOrRenew(password, false);
	}

	private void
	loginRenew()
		throws IOException
	{
		this.loginOrRenew(null, true);
	}

	private void
	loginOrRenew(String password, boolean renewJwt)
		throws IOException
	{
		Log log = Log.func("Partition.login").
			log("renewJwt", renewJwt).
			log("password", password != null && ! password.isEmpty()).
			end();
		try {
			RequestMessage reqMsg = new RequestMessage();
			// Setting auth here makes transmit leave the header alone, so the stored token is not
			// attached on top of these credentials.
			reqMsg.header.auth = new Authentication();

			if (renewJwt) {
				// on renew, send current token as authentication.
				reqMsg.header.auth = new Authentication();
				reqMsg.header.auth.credType = 3;
				reqMsg.header.auth.attestationType = -2147483647;
				reqMsg.header.auth.attestationAssertion = this.jwt;

			} else {
				// initial call. user name, password
				reqMsg.header.auth.credType = 1;
				// These defaults are what is sent when password is null.
				reqMsg.header.auth.username = "user";
				reqMsg.header.auth.password = "";

				// the password may be a JSON object holding username and password;
				// otherwise it is used as is with the default user name.
				if (password != null) {
					String user;
					try {
						// If the password text parses as a JSON object, its username and password
						// members replace both values, and a missing member gives null; if parsing
						// or a cast fails, the whole text stays the password with user name
						// "user".
						@SuppressWarnings("unchecked")
						Map<String, Object> json = (Map<String, Object>) JSON.convert(password);
						user = (String) json.get("username");
						password = (String) json.get("password");
					} catch (Exception e) {
						user = "user";
					}
					reqMsg.header.auth.password = password;
					reqMsg.header.auth.username = user;
				}
			}
			// request to create new JWT token.
			DyLoginRequest req = new DyLoginRequest();
			req.doCreateJwt = true;
			reqMsg.batch.add(req);

			try {
				ResponseMessage respMsg = this.transmit(reqMsg);
				DyLoginResponse resp = (DyLoginResponse)respMsg.batch.get(0);

				// if there is a JWT token, decode it and save the clock time of expiration.
				if (resp.jwt != null) {
					// The token is stored only when jwtTokenValidity returns a positive number of
					// seconds; otherwise the old token and deadline are kept.
					int validity = jwtTokenValidity(STR.utf8(resp.jwt));
					if (validity > 0) {
						synchronized (this) {
							long now = clock.millis();
							this.jwt = resp.jwt;
							// Seconds become milliseconds: validity 3570 at now = 1,000,000 ms
							// gives a deadline of 4,570,000 ms.
							this.jwtValidityClock = now + validity * 1000L;
						}
					}
				}
			} catch (Exception e) {
				// Any failure clears the token, so later transmits go out without authentication
				// until login succeeds again.
				synchronized (this) {
					this.jwt = null;
				}
				throw e;
			}

		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}
	}


	private static int
	jwtTokenValidity(String jwt)
		throws IOException
	{
		// Only the middle segment of a three-part token is decoded, as URL-safe Base64 holding
		// JSON; any other segment count gives 0, so loginOrRenew skips storing the token.
		String []t = jwt.split("\\.");
		if (t.length != 3)
			return 0;
		byte []t1 = Base64.decodeUrl(t[1]);
		String s = STR.utf8(t1);

		@SuppressWarnings("unchecked")
		Map<String, Object> root = (Map<String, Object>) JSON.convert(s);
		Long iat = (Long) root.get("iat");
		Long exp = (Long) root.get("exp");
		// Validity is the token's lifetime minus a 30-second margin, so renewal happens before
		// expiry: iat 1000 and exp 4600 give 3570. A lifetime of 30 seconds or less gives 0 or
		// below, and the token is not stored.
		return (int) ((exp - iat) - 30);
	}

}
