package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Activate request for operation code 18; without a uid it acts on the object of the previous
 * batch item.
 */
public class ActivateRequest extends RequestItem {

  public String uid = null;

  public ActivateRequest() {
    super(KMIP.Operation.Activate);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // RequestItem.convert opens the payload structure, so the uid goes straight into it. A null
    // uid is not written.
    uid = tr.convertOptional(KMIP.Tag.UniqueIdentifier, uid);
  }

  @Override
  public void log() {
    Log.print("ActivateRequest").log("uid", uid).end();
  }
}
