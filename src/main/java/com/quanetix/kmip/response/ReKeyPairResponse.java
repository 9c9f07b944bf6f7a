package com.quanetix.kmip.response;

/**
 * Re-key key pair response: the same payload as a create key pair response.
 */
public class ReKeyPairResponse extends CreateKeyPairResponse {

  public ReKeyPairResponse() {
    super(29);
  }
}
