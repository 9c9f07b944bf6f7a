/*
 * Register response payload: a unique identifier followed by an optional template attribute
 * structure, converted only when present.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.TemplateAttribute;

public class RegisterResponse extends ResponseItem {

  public String uid = null;
  public TemplateAttribute template = null;

  public RegisterResponse() {
    super(KMIP.Operation.Register);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);

    if (!tr.isWrite()) {
      int next = tr.getNextTag();
      // Any of the common, private key, public key or plain template attribute tags counts; any
      // other next tag leaves template null and nothing more is read.
      if (next == KMIP.Tag.CommonTemplateAttribute || next == KMIP.Tag.PrivateKeyTemplateAttribute || next == KMIP.Tag.PublicKeyTemplateAttribute || next == KMIP.Tag.TemplateAttribute) {
        template = new TemplateAttribute();
      }
    }
    // On write, a null template simply omits the structure.
    if (template != null) {
      template.convert(tr);
    }
  }

  @Override
  public void log() {
    Log log = Log.func("RegisterResponse").log("uid", uid).end();
    if (template != null) {
      template.log();
    }
    log.leave();
  }
}
