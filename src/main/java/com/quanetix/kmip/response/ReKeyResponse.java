/*
 * Re-key response payload: a single unique identifier converted into or out of uid, the only
 * field, with log printing it on one line.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class ReKeyResponse extends ResponseItem {

  public String uid = null;

  public ReKeyResponse() {
    super(KMIP.Operation.ReKey);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);
  }

  @Override
  public void log() {
    Log.print("ReKeyResponse").log("uid", uid).end();
  }
}
