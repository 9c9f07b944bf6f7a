package com.quanetix.kmip.response;

import com.quanetix.kmip.KMIP;

/**
 * Decrypt response: the layout of EncryptResponse under operation code 32.
 */
public class DecryptResponse extends EncryptResponse {

  /**
   * Adds no fields; conversion and logging come from EncryptResponse.
   */
  public DecryptResponse() {
    super(KMIP.Operation.Decrypt);
  }
}
