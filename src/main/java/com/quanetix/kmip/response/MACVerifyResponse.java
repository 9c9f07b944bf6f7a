package com.quanetix.kmip.response;

/**
 * MAC verify response: the layout of SignatureVerifyResponse under operation code 36.
 */
public class MACVerifyResponse extends SignatureVerifyResponse {

  public MACVerifyResponse() {
    super(36);
  }
}
