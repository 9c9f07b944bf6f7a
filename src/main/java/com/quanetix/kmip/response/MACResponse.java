/*
 * MAC response payload: the key's unique identifier, then optional MAC data and an optional
 * correlation value, the same shape as the encrypt response but under the MAC data tag.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class MACResponse extends ResponseItem {

  public String uid = null;
  public byte[] data = null;
  public byte[] corr = null;

  public MACResponse() {
    super(KMIP.Operation.MAC);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);
    data = tr.convertOptional(KMIP.Tag.MACData, data);
    // Sent back with the next part of a multi-part operation.
    corr = tr.convertOptional(KMIP.Tag.CorrelationValue, corr);
  }

  @Override
  public void log() {
    // Logs lengths only, never the MAC bytes themselves.
    Log.print("MACResponse").log("uid", uid).logLen("dataLen", data).logLen("corrLen", corr).end();
  }
}
