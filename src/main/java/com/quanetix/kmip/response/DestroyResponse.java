/*
 * Destroy response payload: one unique identifier is the whole body, read into or written from uid
 * by convert and printed by log on one line.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class DestroyResponse extends ResponseItem {

  public String uid = null;

  public DestroyResponse() {
    super(KMIP.Operation.Destroy);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);
  }

  @Override
  public void log() {
    Log.print("DestroyResponse").log("uid", uid).end();
  }
}
