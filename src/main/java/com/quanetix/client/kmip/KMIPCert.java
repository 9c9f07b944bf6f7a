/*
 * Registers an X.509 certificate on a KMIP server and holds the certificate read back from it.
 * importCert calls wipeDeletedObject for the uids from both derivations, then sends one batch with
 * a Register and an Activate request. It takes the uid from the Register reply and reads the new
 * object back. acceptManagedObject decodes the server's certificate bytes into the X509Certificate
 * that getCert returns.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.CertObject;
import com.quanetix.client.Client;
import com.quanetix.client.ObjectType;
import com.quanetix.common.Converter;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.SHA256;
import com.quanetix.common.crypto.X509;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.Name;
import com.quanetix.kmip.attribute.TemplateAttribute;
import com.quanetix.kmip.object.Certificate;
import com.quanetix.kmip.object.ManagedObject;
import com.quanetix.kmip.request.ActivateRequest;
import com.quanetix.kmip.request.RegisterRequest;
import com.quanetix.kmip.request.RequestMessage;
import com.quanetix.kmip.response.RegisterResponse;
import com.quanetix.kmip.response.ResponseMessage;

import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * KMIP certificate implementation. Only supports Certificate objects.
 */
public class KMIPCert extends KMIPObject implements CertObject {

	/**
	 * Null until acceptManagedObject has decoded a certificate.
	 */
	private X509Certificate cert = null;

	KMIPCert(long uid) {
		super(ObjectType.Certificate,uid);
	}

	@Override
	public X509Certificate getCert() {
		return cert;
	}

	@Override
	void acceptManagedObject(ManagedObject managedObject) {
		// A managed object that is not a Certificate fails this cast with a ClassCastException.
		Certificate kmipCert = (Certificate)managedObject;
		try {
			this.cert = X509.get(kmipCert.value);
		}
		catch (CertificateException e) {
			// Certificate parsing errors become an unchecked ProviderException.
			throw new ProviderException(e);
		}
	}

    /**
     * The uid is the bitwise complement of the key uid, which keeps it apart from the uid of the
     * key itself; 0 (none) for a key that is neither RSA nor EC.
     */
    static long valueToUid_old(X509Certificate x509) { // obsolete
        PublicKey publicKey = x509.getPublicKey();
        if (publicKey instanceof RSAPublicKey) {
            return ~Client.getRsaUid((RSAPublicKey) publicKey);
        }
        if (publicKey instanceof ECPublicKey) {
            return ~Client.getEcUid((ECPublicKey) publicKey);
        }
        return 0;
    }

   /**
    * Hashes the whole DER encoding with SHA-256 and reads 8 bytes at offset 0 of the digest into a
    * long, so the uid depends on the full certificate and not only on its public key.
    */
   static long valueToUid_new(X509Certificate x509) {
        byte[] hash;
        try {
            hash = SHA256.hash(x509.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new ProviderException(e);
        }
        return Converter.getBE8(hash, 0);
    }

    static TemplateAttribute getTemplate(String name) {
        TemplateAttribute template = new TemplateAttribute();
        // With a null name the template has no attributes before setGroups adds any.
        if (name != null)
            template.attrs.add(new Name(name));
        return template;
    }

    static KMIPCert importCert(KMIPSession session, String name, X509Certificate cert) {
        // Calls wipeDeletedObject for the uid from each derivation before the new certificate is
        // registered.
        wipeDeletedObject(session, valueToUid_old(cert));
        wipeDeletedObject(session, valueToUid_new(cert));
        Log log = Log.func("KMIPCertificate.importCert").log("name", name).end();
        try {
            RequestMessage reqMsg = new RequestMessage();
            RegisterRequest reqRegister = new RegisterRequest();
            reqMsg.batch.add(reqRegister);
            reqRegister.objectType = KMIP.ObjectType.Certificate;
            reqRegister.template = getTemplate(name);
            setGroups(session.getPartition(), reqRegister.template.attrs);
            Certificate managedObject = new Certificate();
            managedObject.type = KMIP.CertificateType.X_509;
            managedObject.value = cert.getEncoded();
            reqRegister.object = managedObject;
            // The Activate request names no uid, so under KMIP batching it uses the ID placeholder
            // that the Register request sets in the same message.
            ActivateRequest reqActivate = new ActivateRequest();
            reqMsg.batch.add(reqActivate);
            ResponseMessage respMsg = session.transmit(reqMsg);
            // Register was added to the batch first, so its reply is at index 0.
            RegisterResponse respRegister = (RegisterResponse) respMsg.batch.get(0);
            long uid = strToUid(respRegister.uid);
            return (KMIPCert)readNewObject(ObjectType.Certificate, session, uid);
        }
        catch (Exception e) {
            // Any failure is logged, then rethrown wrapped in a ProviderException.
            log.failed(e);
            throw new ProviderException(e);
        }
        finally {
            log.leave();
        }
    }

}
