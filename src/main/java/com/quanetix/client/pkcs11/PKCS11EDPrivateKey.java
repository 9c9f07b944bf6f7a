/*
 * Wraps an EdDSA private key on a PKCS#11 token, in either the standard Edwards form or a
 * proprietary form marked by a vendor key type. Reading takes the key type, curve OID and public
 * point after the superclass attributes and builds the public key from them; a proprietary key
 * with no known curve is taken as Ed25519. Both factories share getNewTemplate, which picks the
 * key type from the proprietary flag. They then create or generate the object and wrap its handle,
 * so the flag written at creation is read back from the token.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.CK_MECHANISM;
import com.evderex.cryptoki.Library;
import com.quanetix.client.EDPrivateKeyObject;
import com.quanetix.client.ObjectType;
import com.quanetix.common.crypto.EDDSA;
import com.quanetix.provider.KeyParameters;

import java.security.ProviderException;
import java.util.ArrayList;

public class PKCS11EDPrivateKey extends PKCS11Object implements EDPrivateKeyObject {

	/**
	 * Set in acceptReadTemplate from the token's EC point.
	 */
	private EDDSA.Key			pubKey;
	/**
	 * Set from the key type on every read, so it reflects what the token holds rather than what
	 * was requested.
	 */
	boolean						proprietary = false;

	PKCS11EDPrivateKey(PKCS11Session session, int handle) {
		super(ObjectType.EDDSAPrv, handle);
		read(session);
	}

	public boolean isProprietary() {
		return proprietary;
	}

	public EDDSA.Key getPublicKey() {
		return pubKey;
	}

	protected void getReadTemplate(ArrayList<CK_ATTRIBUTE> template) {
		super.getReadTemplate(template);
		// Key type is read first so acceptReadTemplate can take the proprietary flag from index.
		template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_KEY_TYPE));
		template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_EC_PARAMS));
		template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_EC_POINT));
	}

	protected int acceptReadTemplate(CK_ATTRIBUTE[] attrs) throws CKR_Exception {
		int index = super.acceptReadTemplate(attrs);

		// vendor-specific key type marks the proprietary variant
		proprietary = attrs[index].getIntValue() == PKCS11Object.DYCKK_EDDSA;

		// The OID is looked up with EDDSA.Curve.find, and the point is decoded only after a curve
		// is settled.
		byte[] oid = (byte[])attrs[index+1].pValue;
		byte[] point = (byte[])attrs[index+2].pValue;

		EDDSA.Curve curve = EDDSA.Curve.find(oid);
		// Proprietary keys carry no EC_PARAMS: they are Ed25519, as generate makes them.
		if (curve == null && proprietary)
			curve = EDDSA.ED25519;
		// Otherwise the curve OID must be recognised by EDDSA.Curve, or the key cannot be read.
		if (curve == null)
			throw new ProviderException("EDDSA curve is not supported");

		// The DER point becomes a public key on the chosen curve.
		pubKey = EDDSA.Key.newPublicFromDER(curve, point);

		// Three attributes were consumed: key type, params and point.
		return index + 3;
	}

	/**
	 * Same defaults as the EC template: the name falls back to keyParams, and no keyParams means a
	 * token key with no usage or export attributes.
	 */
	static ArrayList<CK_ATTRIBUTE> getNewTemplate(String name, boolean proprietary, KeyParameters keyParams) {

		if (name == null && keyParams != null)
			name = keyParams.getName();

		ArrayList<CK_ATTRIBUTE> template = new ArrayList<CK_ATTRIBUTE>();

		try {

			// As in the EC template, a session object only when keyParams say not token.
			template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_TOKEN, keyParams == null || keyParams.isToken()));
			template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_CLASS, PKCS11Object.CKO_PRIVATE_KEY));

			// The proprietary flag reaches the token only through this key type, which is what
			// acceptReadTemplate tests.
			template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_KEY_TYPE, proprietary ? PKCS11Object.DYCKK_EDDSA : PKCS11Object.CKK_EC_EDWARDS));

			if (name != null)
				template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_ID, strToId(name)));

			if (keyParams != null) {

				// Unlike the EC key, CKA_SIGN is written only when sign was set explicitly, and
				// then with the allowed value; no derive attribute is added.
				if (keyParams.isSetSign())
						template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_SIGN, keyParams.isAllowSign()));

				makeExportLevel(template, keyParams);
			}

		} catch (CKR_Exception pex) {
			throw new ProviderException(pex);
		}

		return template;
	}

	static PKCS11EDPrivateKey importKey(PKCS11Session session, String name, EDDSA.Key prvKey, boolean proprietary, KeyParameters keyParams) {

		try {

			ArrayList<CK_ATTRIBUTE> template = getNewTemplate(name, proprietary, keyParams);

			// Set the key group if applicable
			setGroups(session.getPartition(), template);

			// Proprietary keys get no EC_PARAMS, which matches the read side falling back to
			// Ed25519.
			if (!proprietary)
				template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_EC_PARAMS, prvKey.getCurve().oid));

			// The private part from prvKey goes in as CKA_VALUE.
			template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_VALUE, prvKey.getPrivate()));

			int keyHandle = Library.C_CreateObject(session.getHandle(), getAttrs(template));

			return new PKCS11EDPrivateKey(session, keyHandle);

		} catch (CKR_Exception pex) {
			throw new ProviderException(pex);
		}
	}

	static PKCS11EDPrivateKey generate(PKCS11Session session, String name, EDDSA.Curve curve, KeyParameters keyParams) {

		// A null curve selects the proprietary form, which always uses Ed25519. For example, a
		// null curve gives a DYCKK_EDDSA key with no EC_PARAMS.
		boolean proprietary = curve == null;

		if (proprietary)
			curve = EDDSA.ED25519;
		
		try {
			ArrayList<CK_ATTRIBUTE> template = getNewTemplate(name, proprietary, keyParams);

			// Set the key group if applicable
			setGroups(session.getPartition(), template);

			// A list rather than an array because EC_PARAMS is added only for the standard form.
			ArrayList<CK_ATTRIBUTE> tPub = new ArrayList<CK_ATTRIBUTE>();
			tPub.add(new CK_ATTRIBUTE(PKCS11Object.CKA_TOKEN, false));
			tPub.add(new CK_ATTRIBUTE(PKCS11Object.CKA_CLASS, PKCS11Object.CKO_PUBLIC_KEY));
			tPub.add(new CK_ATTRIBUTE(PKCS11Object.CKA_KEY_TYPE, proprietary ? PKCS11Object.DYCKK_EDDSA : PKCS11Object.CKK_EC_EDWARDS));

			if (!proprietary)
				tPub.add(new CK_ATTRIBUTE(PKCS11Object.CKA_EC_PARAMS, curve.oid));

			// The mechanism follows the same flag as the key type, so a proprietary template is
			// always paired with the proprietary generator.
			int[] keyHandles = Library.C_GenerateKeyPair(
					session.getHandle(),
					new CK_MECHANISM(proprietary ? PKCS11Object.DYCKM_EDDSA_KEY_GEN : PKCS11Object.CKM_EC_EDWARDS_KEY_PAIR_GEN),
					getAttrs(tPub),
					getAttrs(template));

			// Only the private key is kept; on read its public key is rebuilt from the private
			// object's EC point.
			Library.C_DestroyObject(session.getHandle(), keyHandles[0]); //public key

			return new PKCS11EDPrivateKey(session, keyHandles[1]);

		} catch (CKR_Exception pex) {
			throw new ProviderException(pex);
		}
	}
}
