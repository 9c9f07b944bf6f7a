/*
 * Builds a revoke request from an optional uid and a revocation reason structure holding the
 * reason code.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Revoke request for operation code 19 with its revocation reason.
 */
public class RevokeRequest extends RequestItem {

  public String uid = null;
  /**
   * Unspecified is the default, so a request without an explicit reason still sends a valid code.
   */
  public int reason = KMIP.RevocationReasonCode.Unspecified;

  public RevokeRequest() {
    super(KMIP.Operation.Revoke);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convertOptional(KMIP.Tag.UniqueIdentifier, uid);
    // The reason code is nested in its own RevocationReason structure, which must be closed with
    // this begin marker.
    int begin = tr.convertBegin(KMIP.Tag.RevocationReason);
    reason = tr.convert(KMIP.Tag.RevocationReasonCode, reason);
    tr.convertEnd(begin);
  }

  @Override
  public void log() {
    Log.print("RevokeRequest").log("uid", uid).log("reason", reason).end();
  }
}
