package com.quanetix.kmip.response;

/**
 * Decrypt response: the layout of EncryptResponse under operation code 32.
 */
public class DecryptResponse extends EncryptResponse {

  public DecryptResponse() {
    super(32);
  }
}
