/*
 * Get response payload: object type, unique identifier, then the managed object itself, whose
 * concrete class is chosen on read from the tag of the structure that follows.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.object.ManagedObject;

public class GetResponse extends ResponseItem {

  public int objectType = 0;
  public String uid = null;
  public ManagedObject object = null;

  public GetResponse() {
    super(KMIP.Operation.Get);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    objectType = tr.convert(KMIP.Tag.ObjectType, objectType);
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);
    // On read the structure tag of the object picks its class.
    if (!tr.isWrite()) {
      object = ManagedObject.create(tr.getNextTag());
    }
    // On write this needs object already set; a null object fails here.
    object.convert(tr);
  }

  @Override
  public void log() {
    Log log = Log.func("GetResponse").log("objectType", objectType).log("uid", uid).end();
    // Null when nothing has been converted yet.
    if (object != null) {
      object.log();
    }
    log.leave();
  }
}
