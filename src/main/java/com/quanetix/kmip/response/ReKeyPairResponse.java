package com.quanetix.kmip.response;

import com.quanetix.kmip.KMIP;

/**
 * Re-key key pair response: the same payload as a create key pair response.
 */
public class ReKeyPairResponse extends CreateKeyPairResponse {

  /**
   * Private and public identifiers are converted exactly as for CreateKeyPair.
   */
  public ReKeyPairResponse() {
    super(KMIP.Operation.ReKeyPair);
  }
}
