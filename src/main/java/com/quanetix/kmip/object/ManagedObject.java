/*
 * Base for the objects a message can carry. Each subclass stores its structure tag, converts
 * itself in both directions and reports its object type, and create picks the subclass that
 * matches a given tag.
 */
package com.quanetix.kmip.object;

import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public abstract class ManagedObject {

    /**
     * The structure tag passed up by the subclass constructor, such as the PrivateKey tag for
     * PrivateKey.
     */
    public int tag;

    public ManagedObject(int tag) {
        this.tag = tag;
    }

    public abstract void convert(KMIPConverter conv) throws KMIPConvertException;
    /**
     * Returns an object type code, which is numbered separately from the structure tag.
     */
    public abstract int  getKMIPObjectType();
    public abstract void log();

    /**
     * Maps a structure tag to a new empty object; any other tag fails the conversion, as setError
     * throws a KMIPConvertException.
     */
    public static ManagedObject create(int tag) throws KMIPConvertException {
        if (tag == KMIP.Tag.Certificate)
            return new Certificate();

        if (tag == KMIP.Tag.SymmetricKey)
            return new SymmetricKey();

        if (tag == KMIP.Tag.PrivateKey)
            return new PrivateKey();

        if (tag == KMIP.Tag.PublicKey)
            return new PublicKey();

        if (tag == KMIP.Tag.SecretData)
            return new SecretData();

        if (tag == KMIP.Tag.OpaqueObject)
            return new OpaqueObject();

        if (tag == KMIP.Tag.Template)
            return new Template();

        if (tag == KMIP.Tag.PGPKey)
            return new PGPKey();

        KMIPConverter.setError("Unexpected ManagedObject type " + tag);
        return null;
    }

}
