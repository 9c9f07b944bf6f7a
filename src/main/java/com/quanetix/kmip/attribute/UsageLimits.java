/*
 * Holds a usage limits attribute as a total, an optional count and a unit, converted in exactly
 * that order inside an attribute-value structure.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class UsageLimits extends Attribute {

    public long     total;
    /**
     * Count is boxed, starts as null and goes through convertOptional, while total and unit are
     * converted as required fields and start at 0.
     */
    public Long     count;
    public int      unit;


    public UsageLimits() {
        super(KMIP.Tag.UsageLimits);
        total   = 0;
        count   = null;
        unit    = 0;

    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.tagAttributeValue(KMIP.TagType.Structure));
        total = conv.convert(KMIP.Tag.UsageLimitsTotal, total);
        count = conv.convertOptional(KMIP.Tag.UsageLimitsCount, count);
        unit  = conv.convert(KMIP.Tag.UsageLimitsUnit, unit);
        conv.convertEnd(begin);
    }

    public void log() {
        Log.print("UsageLimits")
            .log("total", total)
            .log("unit", unit)
            .log("count", count)
            .end();
    }

}
