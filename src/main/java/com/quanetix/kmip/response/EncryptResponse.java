/*
 * Encrypt response payload, also used by the decrypt response: a required unique identifier,
 * followed by optional data and an optional correlation value.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class EncryptResponse extends ResponseItem {

  public String uid = null;
  public byte[] data = null;
  public byte[] corr = null;

  public EncryptResponse() {
    super(KMIP.Operation.Encrypt);
  }

  /** The same layout under another operation code (DecryptResponse). */
  public EncryptResponse(int operation) {
    super(operation);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);
    data = tr.convertOptional(KMIP.Tag.Data, data);
    // Sent back with the next part of a multi-part operation.
    corr = tr.convertOptional(KMIP.Tag.CorrelationValue, corr);
  }

  @Override
  public void log() {
    // Prints the runtime class name, so a DecryptResponse logs under its own name, and only the
    // lengths of the byte fields.
    Log.print(getClass().getSimpleName()).log("uid", uid).logLen("dataLen", data).logLen("corrLen", corr).end();
  }
}
