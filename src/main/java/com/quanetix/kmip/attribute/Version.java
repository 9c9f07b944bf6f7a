/*
 * Holds a protocol version as major and minor numbers, converted as a ProtocolVersion structure
 * with major first. It is not an Attribute, and the no-argument constructor gives version 0.0.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class Version {

    public int     major;
    public int     minor;

    public Version() {
        major = 0;
        minor = 0;
    }

    public Version(int maj, int min) {
        major = maj;
        minor = min;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.ProtocolVersion);
        // Both parts are required integers, so reversing these two calls would swap them in the
        // encoding.
        major = conv.convert(KMIP.Tag.ProtocolVersionMajor, major);
        minor = conv.convert(KMIP.Tag.ProtocolVersionMinor, minor);
        conv.convertEnd(begin);
    }

    public void log() {
        Log.print("Version")
            .log("major", major)
            .log("minor", minor)
            .end();
    }

}
