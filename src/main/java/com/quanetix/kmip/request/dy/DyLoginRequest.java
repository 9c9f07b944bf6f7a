/*
 * DyLogin request item with one optional flag, converted under the DyGenerateAttestation tag and
 * logged as doCreateJwt.
 */
package com.quanetix.kmip.request.dy;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.request.RequestItem;

public class DyLoginRequest extends RequestItem {

  /**
   * Boolean rather than boolean so it can be null, which it holds until set or read.
   */
  public Boolean doCreateJwt; // optional
  
  public DyLoginRequest() {
    super(KMIP.Operation.DyLogin);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    this.doCreateJwt = tr.convertOptional(KMIP.Tag.DyGenerateAttestation, this.doCreateJwt);
  }

  @Override
  public void log() {
    Log.print("DyLoginRequest").log("doCreateJwt", this.doCreateJwt).end();
  }
}
