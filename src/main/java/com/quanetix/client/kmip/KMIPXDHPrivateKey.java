/*
 * Creates and imports XDH private keys on the KMIP server as EC-algorithm private keys with a
 * recommended curve, then reads each new object back by uid. The public key comes from the
 * returned managed object's key block.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.Client;
import com.quanetix.client.ObjectType;
import com.quanetix.client.XDHPrivateKeyObject;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.XDH;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.EnumAttribute;
import com.quanetix.kmip.attribute.IntAttribute;
import com.quanetix.kmip.attribute.Name;
import com.quanetix.kmip.attribute.TemplateAttribute;
import com.quanetix.kmip.object.ManagedObject;
import com.quanetix.kmip.object.PrivateKey;
import com.quanetix.kmip.request.CreateKeyPairRequest;
import com.quanetix.kmip.request.RegisterRequest;
import com.quanetix.provider.KeyParameters;

public class KMIPXDHPrivateKey extends KMIPObject implements XDHPrivateKeyObject {

	/**
	 * Set by acceptManagedObject; stays null until a managed object has been accepted.
	 */
	XDH.Key pubKey;

	KMIPXDHPrivateKey(long uid) {super(ObjectType.XDHPrv, uid);}

	@Override
	public XDH.Key getPublicKey() {return pubKey;}

	@Override
	void acceptManagedObject(ManagedObject managedObject) {
		// The key block bytes are parsed as an X.509-encoded public key.
		pubKey = XDH.Key.importPublicX509(((PrivateKey) managedObject).keyBlock.buf);
	}

	/**
	 * With key parameters, a missing name falls back to the parameters' name and the export level
	 * comes from them; without them the key gets only the DeriveKey usage mask. The algorithm is
	 * always EC, and no Name attribute is added when the name stays null.
	 */
	static TemplateAttribute getTemplate(String name, KeyParameters kp) {
		TemplateAttribute template = new TemplateAttribute();
		if (kp != null) {
			if (name == null) name = kp.getName();
			makeExportLevel(template, kp);
		} else {
			template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask, KMIP.CryptographicUsageMask.DeriveKey));
		}
		template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, KMIP.CryptographicAlgorithm.EC));
		if (name != null) template.attrs.add(new Name(name));
		return template;
	}

	static KMIPXDHPrivateKey importKey(KMIPSession session, String name, XDH.Key prvKey, KeyParameters kp) {
		long uid = 0;
		Log log = Log.func("KMIPXDHPrivateKey.importKey").end();
		try {
			wipeDeletedObject(session, Client.getXdhUid(prvKey));
			RegisterRequest req = new RegisterRequest();
			req.objectType = KMIP.ObjectType.PrivateKey;
			req.template = getTemplate(name, kp);
			// The curve goes both into the template and into the PKCS#8 key block.
			req.template.attrs.add(new EnumAttribute(KMIP.Tag.RecommendedCurve, prvKey.getCurve().kmipCurve));
			PrivateKey mo = new PrivateKey();
			req.object = mo;
			mo.keyBlock.formatType = KMIP.KeyFormatType.PKCS_8;
			mo.keyBlock.curveType = prvKey.getCurve().kmipCurve;
			mo.keyBlock.buf = prvKey.exportPrivatePKCS8();
			mo.keyBlock.algorithm = KMIP.CryptographicAlgorithm.EC;
			// register returns the server's uid, which is read back to build the returned object;
			// uid stays 0 in the log if any step throws.
			uid = register(session, req);
			return (KMIPXDHPrivateKey) KMIPObject.readNewObject(ObjectType.XDHPrv, session, uid);
		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leavePrint().logHex("uid", uid).end();
		}
	}

	static KMIPXDHPrivateKey generate(KMIPSession session, String name, XDH.Curve curve, KeyParameters kp) {
		long uid = 0;
		if (kp != null && name == null) name = kp.getName();
		Log log = Log.func("KMIPECPrivateKey.generate").log("curve", curve.name).end();
		try {
			TemplateAttribute template = getTemplate(name, kp);
			template.attrs.add(new EnumAttribute(KMIP.Tag.RecommendedCurve, curve.kmipCurve));
			CreateKeyPairRequest req = new CreateKeyPairRequest();
			req.prv = template;
			// Only the private-key template is set; the uid from createKeyPair is read back as the
			// private key.
			uid = createKeyPair(session, req);
			return (KMIPXDHPrivateKey) KMIPObject.readNewObject(ObjectType.XDHPrv, session, uid);
		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leavePrint().logHex("UID", uid).end();
		}
	}
}
