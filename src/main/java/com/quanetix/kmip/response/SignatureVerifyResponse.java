/*
 * Signature verification response payload, reused by the MAC verify response: the key's unique
 * identifier followed by an integer validity indicator, converted in that order.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class SignatureVerifyResponse extends ResponseItem {

  public String uid = null;
  /**
   * Raw validity code as carried on the wire; 0 until set or read.
   */
  public int validity = 0;

  public SignatureVerifyResponse() {
    super(KMIP.Operation.SignatureVerify);
  }

  /** The same layout under another operation code (MACVerifyResponse). */
  public SignatureVerifyResponse(int operation) {
    super(operation);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);
    validity = tr.convert(KMIP.Tag.ValidityIndicator, validity);
  }

  @Override
  public void log() {
    Log.print(getClass().getSimpleName()).log("uid", uid).log("validity", validity).end();
  }
}
