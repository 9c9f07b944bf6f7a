/*
 * Wraps a PKCS#11 EdDSA private key: the constructor reads its attributes through the session, and
 * this class appends one vendor attribute carrying the public key. generate builds the private
 * template with getNewTemplate, creates a key pair, destroys the public half and wraps the private
 * handle.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.CK_MECHANISM;
import com.evderex.cryptoki.Library;
import com.quanetix.client.EDDSAPrivateKeyObject;
import com.quanetix.client.ObjectType;
import com.quanetix.provider.KeyParameters;

import java.security.ProviderException;
import java.util.ArrayList;

public class PKCS11EDDSAPrivateKey extends PKCS11Object implements EDDSAPrivateKeyObject {
	/**
	 * Filled once during construction by acceptReadTemplate.
	 */
	private byte[] pubKeyValue;

	PKCS11EDDSAPrivateKey(PKCS11Session session, int handle) {
		super(ObjectType.EDDSAPrv, handle);
		read(session);
	}

	@Override
	public byte[] getPublicKeyValue() {
		return pubKeyValue;
	}

	@Override
	protected void getReadTemplate(ArrayList<CK_ATTRIBUTE> t) {
		super.getReadTemplate(t);
		// vendor attribute holding the public key value
		t.add(new CK_ATTRIBUTE(DYCKA_EDDSA_PUB_KEY));
	}

	@Override
	protected int acceptReadTemplate(CK_ATTRIBUTE[] attrs) throws CKR_Exception {
		int index = super.acceptReadTemplate(attrs);
		// The slot right after the parent's attributes is the one getReadTemplate appended, so the
		// two methods must add and consume in the same order.
		pubKeyValue = (byte[]) attrs[index + 0].pValue;
		return index + 1;
	}	

	static ArrayList<CK_ATTRIBUTE> getNewTemplate(String name, KeyParameters kp) {
		// An explicit name wins; otherwise the parameters' name, if any, becomes the CKA_ID.
		if (name == null && kp != null) {
			name = kp.getName();
		}
		ArrayList<CK_ATTRIBUTE> t = new ArrayList<>();
		try {
			// With no parameters the key is made a token object.
			t.add(new CK_ATTRIBUTE(CKA_TOKEN, kp == null || kp.isToken()));
			t.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY));
			t.add(new CK_ATTRIBUTE(CKA_KEY_TYPE, DYCKK_EDDSA));

			if (name != null) {
				t.add(new CK_ATTRIBUTE(CKA_ID, strToId(name)));
			}
			if (kp != null) {
				// CKA_SIGN goes into the template only when the parameters mark it as chosen.
				if (kp.isSetSign()) {
					t.add(new CK_ATTRIBUTE(CKA_SIGN, kp.isAllowSign()));
				}
				makeExportLevel(t, kp);
			}
			return t;
		} catch (CKR_Exception e) {
			throw new ProviderException(e);
		}
	}

	static PKCS11EDDSAPrivateKey generate(PKCS11Session session, String name, KeyParameters kp) {
		try {
			ArrayList<CK_ATTRIBUTE> t = getNewTemplate(name, kp);
			// session public key, destroyed right after generation
			CK_ATTRIBUTE[] tPub = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_TOKEN, false),
					new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY), new CK_ATTRIBUTE(CKA_KEY_TYPE, DYCKK_EDDSA)
					};
			// The returned handles are used as public at index 0 and private at index 1.
			int[] keyHandles = Library.C_GenerateKeyPair(session.getHandle(), new CK_MECHANISM(DYCKM_EDDSA_KEY_GEN),
					tPub, getAttrs(t));
			// Only the private key is kept; its public value is later read from the private key's
			// own vendor attribute.
			Library.C_DestroyObject(session.getHandle(), keyHandles[0]);
			return new PKCS11EDDSAPrivateKey(session, keyHandles[1]);
		} catch (CKR_Exception e) {
			throw new ProviderException(e);
		}
	}
}
