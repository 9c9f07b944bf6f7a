/*
 * Sends KMIP request messages for one partition and exposes the Session factory operations by
 * passing this session to the KMIP object classes. A request gets the partition's authentication
 * when it has none, is encoded to bytes, and is sent with retries across the servers from
 * KMIPServer.getList. The decoded response is checked for an empty batch and, by default, for any
 * failed item. After the first success the session keeps sending to that same server.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.BaseObject;
import com.quanetix.client.CertObject;
import com.quanetix.client.ECPRFKey;
import com.quanetix.client.ECPrivateKeyObject;
import com.quanetix.client.EDPrivateKeyObject;
import com.quanetix.client.LocateParams;
import com.quanetix.client.ObjectType;
import com.quanetix.client.Partition;
import com.quanetix.client.RSAPrivateKeyObject;
import com.quanetix.client.RSAPublicKeyObject;
import com.quanetix.client.SecretKeyObject;
import com.quanetix.client.Session;
import com.quanetix.client.XDHPrivateKeyObject;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.EDDSA;
import com.quanetix.common.crypto.XDH;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.request.RequestItem;
import com.quanetix.kmip.request.RequestMessage;
import com.quanetix.kmip.response.ResponseItem;
import com.quanetix.kmip.response.ResponseMessage;
import com.quanetix.provider.KeyParameters;

import java.security.ProviderException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

public class KMIPSession extends Session {
	//KMIPSession Variables
	private final KMIPPartition partition;
	private KMIPServer server = null;      //First successful server.

	//KMIPSession Methods
	KMIPSession(KMIPPartition partition) {this.partition = partition;}

	private byte[] transmitBytes(byte[] in) {
		// A configured simulator takes every request and no server is contacted.
		if (KMIPClient.simulator != null) return KMIPClient.simTransmit(in);
		// Once a server has answered, later calls go only to it, and its exceptions reach
		// transmit's retry loop unwrapped.
		if (server != null) return server.transmit(partition, in);
		KMIPServer[] servers = KMIPServer.getList();
		// Tries each server in the shuffled order; only the last server's failure is thrown,
		// wrapped, and earlier failures are dropped.
		int retry = servers.length;
		for (KMIPServer server : servers) {
			try {
				byte[] out = server.transmit(partition, in);
				this.server = server;
				return out;
			} catch (Exception e) {
				if (--retry == 0) throw new ProviderException(e);
			}
		}
		throw new ProviderException("No servers found");
	}

	ResponseMessage transmit(RequestMessage req) {return transmit(req, true);}

	ResponseMessage transmit(RequestMessage req, boolean checkError) {
		Log log = Log.func("KMIPSession.transmit").end();
		try {
			if (partition != null && req.header.auth == null) {
				// Works on a copy of the partition's auth; save is called even when checkJwt
				// throws, and prepareRequest adds the auth to the request only after the check.
				KMIPAuth tempAuth = KMIPAuth.copy(partition);
				try {
					tempAuth.checkJwt(this);
				} finally {
					tempAuth.save();
				}
				tempAuth.prepareRequest(req);
			}
			// Encoded once, so every retry sends the same bytes.
			byte[] in = KMIPConverter.convert(req);
			req.log();
			ResponseMessage resp;
			// retriesTransmit counts total attempts. With 3, transmitBytes runs up to 3 times,
			// with a retrySuspend pause in milliseconds between attempts; 0 or less makes one.
			int do_retries = KMIPConnection.retriesTransmit;
			byte[] out = null;
			for (;;) {
				try {
					out = transmitBytes(in);
					break;
				} catch (Exception e) {
					if (--do_retries <= 0) throw e;
				}
				// Reached only after a failure; an interrupted sleep is caught below and wrapped
				// like any other error.
				Thread.sleep(KMIPConnection.retrySuspend);
			}
			resp = KMIPConverter.convertResponseMessage(out);
			resp.log();
			// An empty batch is treated as a failure. With checkError, one item with a nonzero result
			// status fails the whole message; without it the caller reads the statuses.
			if (resp.header.batchCount == 0) throw new ProviderException("Invalid KMIP response");
			for (ResponseItem item : resp.batch) {
				if (checkError && item.resultStatus != 0)
					throw new ProviderException("KMIP error " + item.reason + " " + item.resultMsg);
			}
			return resp;
		} catch (Exception e) {
			log.failed(e);
			throw new ProviderException(e);
		} finally {
			log.leave();
		}
	}

	/**
	 * Sends one item as a one-item batch with error checking, so a nonzero status throws and the
	 * first response item is the answer.
	 */
	ResponseItem transmit(RequestItem req) {
		RequestMessage reqMsg = new RequestMessage();
		reqMsg.batch.add(req);
		ResponseMessage respMsg = transmit(reqMsg);
		return respMsg.batch.get(0);
	}

	//Session methods
	@Override
	public Partition getPartition() {return partition;}

	/**
	 * Nothing is held per session; pooled connections belong to KMIPServer.
	 */
	@Override
	public void release() {/* Nothing to release */}

	/**
	 * Each factory below passes this session, which carries the partition used for auth and
	 * connection pooling, to the matching KMIP class.
	 */
	@Override
	public SecretKeyObject generateSecretKey(String name, ObjectType type, int bitSize, KeyParameters kp) {
		return KMIPSecretKey.generate(this, name, type, bitSize, kp);
	}

	@Override
	public SecretKeyObject importSecretKey(String name, ObjectType type, byte[] keyValue, KeyParameters kp) {
		return KMIPSecretKey.importKey(this, name, type, keyValue, kp);
	}

	@Override
	public EDPrivateKeyObject generateEddsaKey(String name, EDDSA.Curve curve, KeyParameters kp) {
		return KMIPEDPrivateKey.generate(this, name, curve, kp);
	}

	@Override
	public EDPrivateKeyObject importEddsaKey(String name, EDDSA.Key prvKey, boolean proprietary, KeyParameters kp) {
		return KMIPEDPrivateKey.importKey(this, name, prvKey, proprietary, kp);
	}

	@Override
	public XDHPrivateKeyObject generateXdhKey(String name, XDH.Curve curve, KeyParameters kp) {
		return KMIPXDHPrivateKey.generate(this, name, curve, kp);
	}

	@Override
	public XDHPrivateKeyObject importXdhKey(String name, XDH.Key prvKey, KeyParameters kp) {
		return KMIPXDHPrivateKey.importKey(this, name, prvKey, kp);

	}

	@Override
	public RSAPrivateKeyObject importRsaKey(String name, RSAPrivateCrtKey keyValue, KeyParameters kp) {
		return KMIPRSAPrivateKey.importKey(this, name, keyValue, kp);
	}

	@Override
	public ECPrivateKeyObject generateEcKey(String name, EC.Curve curve, KeyParameters kp) {
		return KMIPECPrivateKey.generate(this, name, curve, kp);
	}


	@Override
	public RSAPublicKeyObject importPubRsaKey(String name, RSAPublicKey keyValue, KeyParameters kp) {
		return KMIPRSAPublicKey.importKey(this, name, keyValue, kp);
	}


	@Override
	public ECPrivateKeyObject importEcKey(String name, ECPrivateKey keyValue, KeyParameters kp) {
		return KMIPECPrivateKey.importKey(this, name, keyValue, kp);
	}

	@Override
	public ECPRFKey generateEcprfKey(String name, KeyParameters kp) {return KMIPECPRFKey.generate(this, name, kp);}

	@Override
	public CertObject importCert(String name, X509Certificate cert) {return KMIPCert.importCert(this, name, cert);}

	@Override
	public RSAPrivateKeyObject generateRsaKey(String name, int bitSize, KeyParameters kp) {
		return KMIPRSAPrivateKey.generate(this, name, bitSize, kp);
	}

	@Override
	public BaseObject locateObject(LocateParams params) {return KMIPObject.locateObject(this, params);}

	@Override
	public ArrayList<BaseObject> locateObjects(LocateParams params) {return KMIPObject.locateObjects(this, params);}
}
