package com.quanetix.kmip.request;

import com.quanetix.kmip.KMIP;

/**
 * Decrypt request: the layout of EncryptRequest under operation code 32.
 */
public class DecryptRequest extends EncryptRequest {

  public DecryptRequest() {
    // All fields and the log come from EncryptRequest, and the log prints the runtime class name.
    super(KMIP.Operation.Decrypt);
  }
}
