/*
 * Represents a certificate object stored on a partition, holding its parsed X.509 form. One
 * constructor wraps an object already fetched from the server. The other registers a new
 * certificate, activates it and reads back its name and initial date, all in one batched message.
 * The static locate methods search the partition by alias, by encoded value, or by link to a key
 * uid, then read the object found. Two getChain variants walk issuer names upward from this
 * certificate: one searches a supplied array, the other queries the partition at each step.
 */
package com.quanetix.provider;

import com.quanetix.common.Log;
import com.quanetix.common.crypto.X509;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.attribute.BytesAttribute;
import com.quanetix.provider.kmip.attribute.DateAttribute;
import com.quanetix.provider.kmip.attribute.Link;
import com.quanetix.provider.kmip.attribute.Name;
import com.quanetix.provider.kmip.attribute.TemplateAttribute;
import com.quanetix.provider.kmip.object.Certificate;
import com.quanetix.provider.kmip.request.ActivateRequest;
import com.quanetix.provider.kmip.request.GetAttributesRequest;
import com.quanetix.provider.kmip.request.LocateRequest;
import com.quanetix.provider.kmip.request.RegisterRequest;
import com.quanetix.provider.kmip.request.RequestMessage;
import com.quanetix.provider.kmip.response.GetAttributesResponse;
import com.quanetix.provider.kmip.response.GetResponse;
import com.quanetix.provider.kmip.response.RegisterResponse;
import com.quanetix.provider.kmip.response.ResponseMessage;

import java.io.IOException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

class UBCertificate extends UBObject {
    
    /**
     * Parsed certificate used by match and both chain builders.
     */
    X509Certificate x509;

    UBCertificate(Partition partition, long uid, GetAttributesResponse getAttrResp, GetResponse get) throws CertificateException {
        super(partition, uid, getAttrResp);
        Log log = Log.func("UBCertificate")
            .logHex("uid", uid)
            .end();

        try {
            // The managed object in the get response is taken to be a certificate, and its encoded
            // value is parsed.
            Certificate kmipManagedObject = (Certificate)get.object;
            x509 = X509.get(kmipManagedObject.value);
            
        } catch (Exception e) {
            log.failed(e);
            throw e;
            
        } finally {
            log.leave();
        }
    }

    UBCertificate(Partition partition, String alias, X509Certificate x509) throws IOException, CertificateEncodingException {
        super(partition);
        Log log = Log.func("UBCertificate")
            .log("alias", alias)
            .end();

        try {
            RequestMessage reqMsg = new RequestMessage();

            RegisterRequest reqRegister = new RegisterRequest();
            reqMsg.batch.add(reqRegister);
            reqRegister.objectType = 1;
            // Without an alias no template is sent, so the name comes from whatever the server
            // assigns.
            if (alias != null) {
                reqRegister.template = new TemplateAttribute();
                reqRegister.template.attrs.add(new Name(alias));
            }
            Certificate managedObject = new Certificate();
            managedObject.type = 1;
            managedObject.value = x509.getEncoded();
            reqRegister.object = managedObject;

            ActivateRequest reqActivate = new ActivateRequest();
            reqMsg.batch.add(reqActivate);

            GetAttributesRequest reqGetAttr = new GetAttributesRequest();
            reqMsg.batch.add(reqGetAttr);
            reqGetAttr.names.add("Name");
            reqGetAttr.names.add("Initial Date");

            // All three requests go in one message, and responses are read by position: index 0 is
            // the register result and index 2 the attributes.
            ResponseMessage respMsg = partition.transmit(reqMsg);
            RegisterResponse respRegister = (RegisterResponse)respMsg.batch.get(0);
            GetAttributesResponse respGetAttr = (GetAttributesResponse)respMsg.batch.get(2);

            uid = strToUid(respRegister.uid);
            // Attributes are read in the order they were requested: Name first, then Initial Date.
            name = ((Name)respGetAttr.attrs.get(0)).value;
            initialDate = ((DateAttribute)respGetAttr.attrs.get(1)).value;

            this.x509 = x509;
            
        } catch (Exception e) {
            log.failed(e);
            throw e;
            
        } finally {
            log.leave();
        }
    }

    boolean match(PublicKey key) {
        return x509.getPublicKey().equals(key);
    }

    static UBCertificate locate(Partition partition, String alias) throws
        CertificateException, InvalidKeySpecException, IOException
    {
        long uid = 0;
        
        Log log = Log.func("UBCertificate.locate")
            .log("alias", alias)
            .end();

        try {
            uid = partition.locate(1, 0, alias);

            // Locate gives 0 when nothing matches, and this method then returns null instead of
            // reading.
            return uid == 0 ? null : (UBCertificate)UBObject.read(partition, uid, true);

        } catch (Exception e) {
            log.failed(e);
            throw e;
            
        } finally {
            // Logs the uid found on exit, which is still 0 if nothing matched or the lookup
            // failed.
            log.
                leavePrint().
                logHex("uid", uid).
                end();
        }
    }

    static UBCertificate locate(Partition partition, X509Certificate cert) throws
        CertificateException, InvalidKeySpecException, IOException
    {
        long uid = 0;
        
        Log log = Log.func("UBCertificate.locateByValue")
            .end();

        try {
            LocateRequest req = locateRequest(1, 0, null);
            // Matches on the DER encoding of the given certificate.
            req.attrs.add(new BytesAttribute(KMIP.Tag.CKA_VALUE, cert.getEncoded()));
            uid = partition.locate(req);

            return uid == 0 ? null : (UBCertificate)UBObject.read(partition, uid, true);
            
        } catch (Exception e) {
            log.failed(e);
            throw e;
            
        } finally {
            log.
                leavePrint().
                logHex("uid", uid).
                end();
        }
    }

    static UBCertificate locateByKeyUid(Partition partition, long keyUid) throws
        CertificateException, InvalidKeySpecException, IOException
    {
        long uid = 0;
        
        Log log = Log.func("UBCertificate.locateByKeyUid")
            .logHex("keyUid", keyUid)
            .end();

        try {
            LocateRequest req = locateRequest(1, 0, null);
            // Searches certificates that carry a link to the key's uid in string form.
            req.attrs.add(new Link(259, uidToStr(keyUid)));
            uid = partition.locate(req);

            return uid == 0 ? null : (UBCertificate)UBObject.read(partition, uid, true);
            
        } catch (Exception e) {
            log.failed(e);
            throw e;
            
        } finally {
            log.
                leavePrint().
                logHex("uid", uid).
                end();
        }
    }

    /**
     * Linear scan that skips null entries; each non-null entry is cast, so the array must hold
     * only UBCertificate objects.
     */
    private static UBCertificate findBySubject(X500Principal subject, UBObject[] certs) {
        for (UBObject object : certs) {
            if (object != null) {
                UBCertificate cert = (UBCertificate)object;
                if (subject.equals(cert.x509.getSubjectX500Principal())) {
                    return cert;
                }
            }
        }

        return null;
    }

    java.security.cert.Certificate[] getChain(UBObject[] certs) {
        ArrayList<X509Certificate> chain = new ArrayList<>();
        
        chain.add(x509);

        UBCertificate next = this;
        X500Principal subject = x509.getSubjectX500Principal();
        while (true) {
            X500Principal issuer = next.x509.getIssuerX500Principal();

            if (subject.equals(issuer) || (next = findBySubject(subject = issuer, certs)) == null) {
                break;
            }
            
            chain.add(next.x509);
        }

        return chain.toArray(new X509Certificate[0]);
    }

    /**
     * Looks up a certificate on the partition by the encoded subject name, returning null when
     * locate finds none.
     */
    private static UBCertificate findBySubject(Partition partition, X500Principal subject)
        throws CertificateException, InvalidKeySpecException, IOException
    {
        LocateRequest req = locateRequest(1, 0, null);
        req.attrs.add(new BytesAttribute(KMIP.Tag.CKA_SUBJECT, subject.getEncoded()));
        long uid = partition.locate(req);
        return (uid == 0) ? null : (UBCertificate)UBObject.read(partition, uid, true);
    }

    java.security.cert.Certificate[] getChain()
        throws CertificateException, InvalidKeySpecException, IOException
    {
        ArrayList<X509Certificate> chain = new ArrayList<>();

        Log log = Log.func("UBCertificate.getChain")
            .logHex("uid", uid)
            .end();

        try {
            chain.add(x509);

            UBCertificate next = this;
            X500Principal subject = x509.getSubjectX500Principal();
            while (true) {
                X500Principal issuer = next.x509.getIssuerX500Principal();

                String subj = subject.toString();
                String issu = issuer.toString();
                Log.print("Info")
                    .log("subj", subj)
                    .log("issu", issu)
                    .end();
                
                // Same walk as the array version, but each hop costs a locate and a read against
                // the partition.
                if (subject.equals(issuer) || (next = findBySubject(partition, subject = issuer)) == null) {
                    break;
                }
                
                chain.add(next.x509);
            }

            return chain.toArray(new X509Certificate[0]);
            
        } catch (Exception e) {
            log.failed(e);
            throw e;
            
        } finally {
            log.leave();
        }
    }

    @Override
    int kmipObjectType() {
        return 1;
    }

    /**
     * Derives the matching private key's uid from the certificate's public key; only RSA and EC
     * keys are handled, and any other type throws.
     */
    static long getKeyUid(X509Certificate x509) {
        PublicKey pub = x509.getPublicKey();
        if (pub instanceof RSAPublicKey)
            return UBRSAPrivateKey.getKeyUid((RSAPublicKey)pub);
        else if (pub instanceof ECPublicKey)
            return UBECPrivateKey.getKeyUid((ECPublicKey)pub);
        else
            throw new ProviderException("Unsupported certificate type");
    }
}
