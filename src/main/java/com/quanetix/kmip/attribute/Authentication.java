package com.quanetix.kmip.attribute;

import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Authentication of a request header: one credential, either username and password (type 1) or
 * an attestation with its assertion (type 3).
 */
public class Authentication {

    public int     credType;
    public String  username;
    public String  password;
    public int     attestationType;
    public byte[]  attestationAssertion;

    public Authentication() {
        // Defaults to username and password; set credType before writing an attestation.
        credType             = KMIP.CredentialType.UsernameAndPassword;
        username             = null;
        password             = null;
        attestationType      = 0;
        attestationAssertion = null;
    }

    /**
     * The credential type, converted first, decides the layout of the credential value.
     */
    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.Authentication);
        int credBegin = conv.convertBegin(KMIP.Tag.Credential);
        // On write the field chooses the layout; on read the decoded type replaces it before the
        // branch below.
        credType = conv.convert(KMIP.Tag.CredentialType, credType);
        int valueBegin = conv.convertBegin(KMIP.Tag.CredentialValue);
        // Any other credential type converts nothing inside CredentialValue.
        if (credType == KMIP.CredentialType.UsernameAndPassword) {
            username = conv.convert(KMIP.Tag.Username, username);
            password = conv.convertOptional(KMIP.Tag.Password, password);
        }
        else if (credType == KMIP.CredentialType.Attestation) {
            // The nonce is required on the wire but carries nothing here.
            new Nonce().convert(conv);
            attestationType      = conv.convert(KMIP.Tag.AttestationType, attestationType);
            attestationAssertion = conv.convertOptional(KMIP.Tag.AttestationAssertion, attestationAssertion);
        }
        // Closes the three structures in reverse order of opening.
        conv.convertEnd(valueBegin);
        conv.convertEnd(credBegin);
        conv.convertEnd(begin);
    }
}
