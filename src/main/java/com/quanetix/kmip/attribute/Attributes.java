package com.quanetix.kmip.attribute;

import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

import java.util.ArrayList;

/**
 * Zero or more consecutive Attribute structures.
 */
public class Attributes {

    private ArrayList<Attribute> list = new ArrayList<Attribute>();

    public void add(Attribute attr) {
        list.add(attr);
    }

    /**
     * First attribute with the given tag, or null.
     */
    public Attribute find(int tag) {
        // Duplicates such as several Names are allowed; this returns the earliest added, and get()
        // reaches the rest.
        for (Attribute attr : list) {
            if (attr.tag == tag)
                return attr;
        }
        return null;
    }

    public int size() {
        return list.size();
    }

    public Attribute get(int index) {
        return list.get(index);
    }

    /**
     * Writes every attribute; reading takes Attribute structures until another tag comes.
     */
    public void convert(KMIPConverter conv) throws KMIPConvertException {
        if (conv.isWrite()) {
            // Written in insertion order.
            for (Attribute attr : list) {
                Attribute.convert(conv, attr);
            }
        }
        else {
            // Reading appends to the current list and stops at the first tag that is not
            // Attribute; none at all leaves the list unchanged.
            while (conv.getNextTag() == KMIP.Tag.Attribute) {
                list.add(Attribute.convert(conv, null));
            }
        }
    }

    public void log() {
        for (Attribute attr : list) {
            attr.log();
        }
    }
}
