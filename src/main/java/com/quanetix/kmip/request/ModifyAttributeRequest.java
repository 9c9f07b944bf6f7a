/*
 * ModifyAttribute request item: an optional unique identifier followed by one attribute, which
 * Attribute.convert writes or reads and whose result replaces the field.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Attribute;

public class ModifyAttributeRequest extends RequestItem {
  public String uid = null;
  public Attribute attribute = null;

  public ModifyAttributeRequest() {
    super(KMIP.Operation.ModifyAttribute);
  }

  public ModifyAttributeRequest(String uid, Attribute attribute) {
    // Chaining to this() sets the ModifyAttribute operation code before the fields are filled in.
    this();
    this.uid = uid;
    this.attribute = attribute;
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // Optional here, unlike the identifier in ModifyAttributeResponse.
    uid = tr.convertOptional(KMIP.Tag.UniqueIdentifier, uid);
    attribute = Attribute.convert(tr, attribute);
  }

  @Override
  public void log() {
    Log log = Log.func("ModifyAttributeRequest").log("uid", uid).end();
    if (attribute != null) {
      attribute.log();
    }
    log.leave();
  }
}
