/*
 * Carries optional per-item parameters in a MessageExtension structure: a fixed vendor
 * identification, a criticality flag of true, and a VendorExtension structure holding the IV, auth
 * buffers, MGF, PSS salt size and wrap flag. When reading, each optional field is set only if its
 * tag shows up, so the field order in convert is also the wire order a reader expects.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Message extension of a batch item: operation parameters that the standard payloads lack, all
 * optional, in the vendor extension structure.
 */
public class MessageExt {

    /**
     * Vendor identification written in every extension; not checked on read.
     */
    public static final String VENDOR = "x-ext";

    public byte[]       iv;
    public List<byte[]> auth;
    public Integer      mgf;
    public Integer      pssSaltSize;
    public Boolean      encDecForWrapUnwrap;

    public MessageExt() {
        iv                  = null;
        auth                = null;
        mgf                 = null;
        pssSaltSize         = null;
        encDecForWrapUnwrap = null;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.MessageExtension);
        // The vendor string and criticality flag are written as fixed values; on read the
        // converted results are not kept.
        conv.convert(KMIP.Tag.VendorIdentification, VENDOR);
        conv.convert(KMIP.Tag.CriticalityIndicator, Boolean.TRUE);
        int extBegin = conv.convertBegin(KMIP.Tag.VendorExtension);
        iv = conv.convertOptional(KMIP.Tag.InitializationVector, iv);
        // The converter keeps no list of its own, so on read an empty list is made when the next
        // tag matches and convertBufList fills it. A null list means the field is absent, and
        // nothing is written for it.
        if (!conv.isWrite() && conv.getNextTag() == KMIP.Tag.DyAuth) {
            auth = new ArrayList<byte[]>();
        }
        if (auth != null) {
            conv.convertBufList(KMIP.Tag.DyAuth, auth);
        }
        mgf                 = conv.convertOptional(KMIP.Tag.DyMgfAlg, mgf);
        pssSaltSize         = conv.convertOptional(KMIP.Tag.DyPssSaltSize, pssSaltSize);
        encDecForWrapUnwrap = conv.convertOptional(KMIP.Tag.DyEncDecForWrapUnWrap, encDecForWrapUnwrap);
        conv.convertEnd(extBegin);
        conv.convertEnd(begin);
    }
}
