/*
 * Wraps an EC private key held on a PKCS#11 token by its handle, keeping its curve and public
 * point in fields. The constructor calls read on the session. The attributes this class adds to
 * the read template are taken from the array at the index the superclass returns, so
 * getReadTemplate and acceptReadTemplate must list them in the same order. The static factories
 * build a creation template with getNewTemplate, add the group and key material, and create or
 * generate the object through Library. They then wrap the returned handle in a new instance, so
 * the fields are filled from the token.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.CK_MECHANISM;
import com.evderex.cryptoki.Library;
import com.quanetix.client.ECPrivateKeyObject;
import com.quanetix.client.Client;
import com.quanetix.client.ObjectType;
import com.quanetix.common.Converter;
import com.quanetix.common.crypto.EC;
import com.quanetix.provider.KeyParameters;

import java.security.ProviderException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPoint;
import java.util.ArrayList;

public final class PKCS11ECPrivateKey extends PKCS11Object implements ECPrivateKeyObject {

	/**
	 * Both stay null until acceptReadTemplate sets them from the token's attributes.
	 */
	private EC.Curve	mCurve = null;
	private ECPoint		mPoint = null;

	PKCS11ECPrivateKey(PKCS11Session session, int handle) {
		super(ObjectType.ECPrv, handle);
		read(session);
	}

	public EC.Curve getCurve() {
		return mCurve;
	}

	public ECPoint getPoint() {
		return mPoint;
	}

	protected void getReadTemplate(ArrayList<CK_ATTRIBUTE> template) {
		super.getReadTemplate(template);
		template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_EC_PARAMS));
		template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_EC_POINT));
	}

	protected int acceptReadTemplate(CK_ATTRIBUTE[] attrs) throws CKR_Exception {
		int index = super.acceptReadTemplate(attrs);

		// CKA_EC_PARAMS is expected to hold a curve OID, and a curve that EC does not recognise
		// ends the read with a ProviderException.
		mCurve = EC.getCurveByOid((byte[])attrs[index+0].pValue);
		if (mCurve == null)
			throw new ProviderException("Unknown curve");

		// The point is decoded with the curve just found, so it must come after the curve; the uid
		// below is also derived from it.
		mPoint = mCurve.fromDer((byte[])attrs[index+1].pValue);
		// a token without DYCKA_UID: the uid is the one derived from the key
		if (uid == 0)
			uid = Client.getEcUid(mCurve.getPublicKey(mPoint));

		// Two attributes were consumed, so the index past them is returned for any reader after
		// this one.
		return index + 2;
	}

	/**
	 * Without keyParams the key is a token object with no usage or export attributes, and only the
	 * name argument decides CKA_ID.
	 */
	static ArrayList<CK_ATTRIBUTE> getNewTemplate(String name, KeyParameters keyParams) {

		if (name == null && keyParams != null)
			name = keyParams.getName();

		ArrayList<CK_ATTRIBUTE> template = new ArrayList<CK_ATTRIBUTE>();

		try {

			template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_TOKEN, keyParams == null || keyParams.isToken()));
			template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_CLASS, PKCS11Object.CKO_PRIVATE_KEY));
			template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_KEY_TYPE, PKCS11Object.CKK_EC));

			if (name != null)
				template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_ID, strToId(name)));

			if (keyParams != null) {

				boolean ecdsaExp = keyParams.isSetSign();
				boolean ecdsa = keyParams.isAllowSign();
				boolean ecdhExp = keyParams.isSetDerive();
				boolean ecdh = keyParams.isAllowDerive();

				// ECDH only when derive is both set and allowed and sign is not both set and
				// allowed. For example, derive set and allowed with sign unset gives ECDH, while
				// sign and derive both set and allowed gives the signing branch.
				boolean isEcdh = ecdhExp && ecdh && (!ecdsaExp || !ecdsa);

				if (isEcdh) {

					template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_SIGN, false));
					template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_DERIVE, true));
					template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_DECRYPT, keyParams.isAllowDecrypt()));

				} else {

					template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_SIGN, true));
					template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_DERIVE, false));
				}

				makeExportLevel(template, keyParams);
			}

		} catch (CKR_Exception pex) {
			throw new ProviderException(pex);
		}

		return template;
	}

	static PKCS11ECPrivateKey importKey(PKCS11Session session, String name, ECPrivateKey keyValue, KeyParameters keyParams) {

		try {

			ArrayList<CK_ATTRIBUTE> template = getNewTemplate(name, keyParams);

			// Set the key group if applicable
			setGroups(session.getPartition(), template);

			EC.Curve curve = EC.getCurve(keyValue.getParams());
			template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_EC_PARAMS, curve.oid));

			// The private scalar S is converted to a byte array whose length is taken from
			// curve.size.
			template.add(new CK_ATTRIBUTE(PKCS11Object.CKA_VALUE, Converter.bigNumToBin(keyValue.getS(), curve.size)));

			int keyHandle = Library.C_CreateObject(session.getHandle(), getAttrs(template));

			return new PKCS11ECPrivateKey(session, keyHandle);

		} catch (CKR_Exception pex) {
			throw new ProviderException(pex);
		}
	}

	static PKCS11ECPrivateKey generate(PKCS11Session session, String name, EC.Curve curve, KeyParameters keyParams) {

		try {
			ArrayList<CK_ATTRIBUTE> template = getNewTemplate(name, keyParams);

			// Set the key group if applicable
			setGroups(session.getPartition(), template);

			// The public half is made a session object because it is destroyed right after
			// generation.
			CK_ATTRIBUTE[] tPub = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(PKCS11Object.CKA_TOKEN, false),
				new CK_ATTRIBUTE(PKCS11Object.CKA_CLASS, PKCS11Object.CKO_PUBLIC_KEY),
				new CK_ATTRIBUTE(PKCS11Object.CKA_KEY_TYPE, PKCS11Object.CKK_EC),
				new CK_ATTRIBUTE(PKCS11Object.CKA_EC_PARAMS, curve.oid)
			};

			int[] keyHandles = Library.C_GenerateKeyPair(session.getHandle(), new CK_MECHANISM(PKCS11Object.CKM_EC_KEY_PAIR_GEN), tPub, getAttrs(template));

			Library.C_DestroyObject(session.getHandle(), keyHandles[0]); //public key

			// keyHandles[1] is the private key, and constructing from it reads the curve and point
			// back from the token.
			return new PKCS11ECPrivateKey(session, keyHandles[1]);

		} catch (CKR_Exception pex) {
			throw new ProviderException(pex);
		}
	}
}
