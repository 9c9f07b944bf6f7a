/*
 * GetAttributes response item: a required unique identifier followed by an attribute set,
 * converted in that order; log prints the identifier then the attributes.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Attributes;

public class GetAttributesResponse extends ResponseItem {

  public String uid = null;
  /**
   * Initialised so convert and log need no null check unless a caller clears it.
   */
  public Attributes attrs = new Attributes();

  public GetAttributesResponse() {
    super(KMIP.Operation.GetAttributes);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);
    attrs.convert(tr);
  }

  @Override
  public void log() {
    Log log = Log.func("GetAttributesResponse").log("uid", uid).end();
    attrs.log();
    log.leave();
  }
}
