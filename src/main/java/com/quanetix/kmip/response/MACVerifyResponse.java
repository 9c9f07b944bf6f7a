package com.quanetix.kmip.response;

import com.quanetix.kmip.KMIP;

/**
 * MAC verify response: the layout of SignatureVerifyResponse under operation code 36.
 */
public class MACVerifyResponse extends SignatureVerifyResponse {

  /**
   * Adds no fields; identifier and validity indicator conversion is inherited unchanged.
   */
  public MACVerifyResponse() {
    super(KMIP.Operation.MACVerify);
  }
}
