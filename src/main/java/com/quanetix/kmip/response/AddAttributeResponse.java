/*
 * AddAttribute response item: an optional unique identifier then one attribute, converted in that
 * order; log prints the identifier and the attribute when present.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Attribute;

public class AddAttributeResponse extends ResponseItem {

  public String uid = null;
  public Attribute attribute = null;

  public AddAttributeResponse() {
    super(KMIP.Operation.AddAttribute);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convertOptional(KMIP.Tag.UniqueIdentifier, uid);
    // The returned attribute replaces the field, which matters on read when it starts as null.
    attribute = Attribute.convert(tr, attribute);
  }

  @Override
  public void log() {
    Log log = Log.func("AddAttributeResponse").log("uid", uid).end();
    if (attribute != null) {
      attribute.log();
    }
    log.leave();
  }
}
