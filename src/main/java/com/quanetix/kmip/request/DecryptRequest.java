package com.quanetix.kmip.request;

/**
 * Decrypt request: the layout of EncryptRequest under operation code 32.
 */
public class DecryptRequest extends EncryptRequest {

  public DecryptRequest() {
    super(32);
  }
}
