/*
 * ModifyAttribute response item: a required unique identifier, then one attribute whose converted
 * result replaces the field; log prints the identifier and the attribute when present.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Attribute;

public class ModifyAttributeResponse extends ResponseItem {

  public String uid = null;
  public Attribute attribute = null;

  public ModifyAttributeResponse() {
    super(KMIP.Operation.ModifyAttribute);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // Required here, while ModifyAttributeRequest treats the identifier as optional.
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);
    attribute = Attribute.convert(tr, attribute);
  }

  @Override
  public void log() {
    Log log = Log.func("ModifyAttributeResponse").log("uid", uid).end();
    if (attribute != null) {
      attribute.log();
    }
    log.leave();
  }
}
