/*
 * Holds the activate response payload, a single uid, and moves it through a KMIPConverter.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class ActivateResponse extends ResponseItem {

  public String uid = null;

  public ActivateResponse() {
    super(KMIP.Operation.Activate);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // Here the uid is required, unlike in the request, where it is optional.
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);
  }

  @Override
  public void log() {
    Log.print("ActivateResponse").log("uid", uid).end();
  }
}
