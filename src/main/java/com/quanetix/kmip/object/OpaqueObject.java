/*
 * Holds an opaque data type code and the opaque bytes as a managed object. convert moves them
 * inside an OpaqueObject structure, and getKMIPObjectType gives the matching fixed object type
 * code.
 */
package com.quanetix.kmip.object;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Opaque object: data type and the opaque bytes.
 */
public class OpaqueObject extends ManagedObject {

    public int      type;
    public byte[]   value;

    public OpaqueObject() {
        super(KMIP.Tag.OpaqueObject);

        type  = 0;
        value = null;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.OpaqueObject);
        type  = conv.convert(KMIP.Tag.OpaqueDataType, type);
        // The data type is converted before the value, and a reader must get the fields in that
        // order.
        value = conv.convert(KMIP.Tag.OpaqueDataValue, value);
        conv.convertEnd(begin);
    }

    public int getKMIPObjectType() {
        return KMIP.ObjectType.OpaqueObject;
    }

    public void log() {
        // Only the byte length is logged, never the opaque content.
        Log.print("OpaqueObject")
            .log("type", type)
            .logLen("valueLen", value)
            .end();
    }
}
