/*
 * Key pair response payload: the private key identifier, then the public key identifier, converted
 * in that fixed order in both directions.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class CreateKeyPairResponse extends ResponseItem {

  public String prvUID = null;
  public String pubUID = null;

  public CreateKeyPairResponse() {
    super(KMIP.Operation.CreateKeyPair);
  }

  /**
   * Lets a subclass such as the re-key pair response reuse this payload under its own operation
   * code.
   */
  public CreateKeyPairResponse(int operation) {
    super(operation);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    prvUID = tr.convert(KMIP.Tag.PrivateKeyUniqueIdentifier, prvUID);
    pubUID = tr.convert(KMIP.Tag.PublicKeyUniqueIdentifier, pubUID);
  }

  @Override
  public void log() {
    Log.print("CreateKeyPairResponse").log("prvUID", prvUID).log("pubUID", pubUID).end();
  }
}
