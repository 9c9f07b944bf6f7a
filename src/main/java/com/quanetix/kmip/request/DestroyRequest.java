package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Destroy request for operation code 20; without a uid it acts on the object of the previous
 * batch item. wipe asks for a full delete.
 */
public class DestroyRequest extends RequestItem {

  public String uid = null;
  public Boolean wipe = null;

  public DestroyRequest() {
    super(KMIP.Operation.Destroy);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // A null uid is not written.
    uid = tr.convertOptional(KMIP.Tag.UniqueIdentifier, uid);
    // A null wipe leaves the DyFullDelete tag out entirely.
    wipe = tr.convertOptional(KMIP.Tag.DyFullDelete, wipe);
  }

  @Override
  public void log() {
    Log.print("DestroyRequest").log("uid", uid).log("wipe", wipe).end();
  }
}
