package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.Library;
import com.quanetix.client.CertObject;
import com.quanetix.client.ObjectType;
import com.quanetix.common.crypto.X509;

import java.security.ProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/** PKCS#11 Certificate Object */
public final class PKCS11Cert extends PKCS11Object implements CertObject {
	/**
	 * Null until acceptReadTemplate parses the value attribute. The constructor always reads, so a
	 * constructed object either holds the parsed certificate or has thrown.
	 */
	private X509Certificate cert = null;

	@Override
	public X509Certificate getCert() {
		return cert;
	}

	/** Template for a read of a Certificate object: adds the value attribute */
	@Override
	protected void getReadTemplate(ArrayList<CK_ATTRIBUTE> template) {
		super.getReadTemplate(template);
		template.add(new CK_ATTRIBUTE(CKA_VALUE));
	}

	/** Handle read of a Certificate object: parses the value attribute */
	@Override
	protected int acceptReadTemplate(CK_ATTRIBUTE[] attrs) throws CKR_Exception {
		// The superclass consumes the attributes it added and returns the index of the first one
		// added by getReadTemplate. The value attribute must stay in the same order in both
		// methods.
		int index = super.acceptReadTemplate(attrs);

		try {
			cert = X509.get((byte[]) attrs[index + 0].pValue);
		} catch (CertificateException e) {
			// A parse failure surfaces as an unchecked ProviderException, so construction fails
			// instead of leaving cert null.
			throw new ProviderException(e);
		}

		// Returning the next index lets a subclass read attributes appended after this one.
		return index + 1;
	}

	/**
	 * Package constructor, for use by
	 * {@link #importCert(PKCS11Session, String, X509Certificate)}
	 *
	 * @param session	session to use for reading the object
	 * @param handle		handle of the object
	 */
	PKCS11Cert(PKCS11Session session, int handle) {
		super(ObjectType.Certificate, handle);

		read(session);
	}

	/** Import a certificate object */
	static PKCS11Cert importCert(PKCS11Session session, String name, X509Certificate cert) {
		try {
			ArrayList<CK_ATTRIBUTE> template = new ArrayList<>();
			PKCS11Object.setGroups(session.getPartition(), template);
			template.add(new CK_ATTRIBUTE(CKA_TOKEN, true));
			template.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE));
			template.add(new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, 0));
			template.add(new CK_ATTRIBUTE(CKA_VALUE, cert.getEncoded()));
			template.add(new CK_ATTRIBUTE(CKA_SUBJECT, cert.getSubjectX500Principal().getEncoded()));
			// Without a name, no id attribute is set on the created object.
			if (name != null)
				template.add(new CK_ATTRIBUTE(CKA_ID, PKCS11Object.strToId(name)));
			int handle = Library.C_CreateObject(session.getHandle(), getAttrs(template));

			// The created object is read back, so getCert returns the token's stored encoding, not
			// the caller's instance.
			return new PKCS11Cert(session, handle);
		} catch (CKR_Exception | CertificateEncodingException e) {
			throw new ProviderException(e);
		}
	}
}
