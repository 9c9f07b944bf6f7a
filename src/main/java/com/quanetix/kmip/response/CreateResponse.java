/*
 * Create response item: object type, unique identifier, then an optional template, converted in
 * that order; log prints type and identifier, then the template inside one function scope.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.TemplateAttribute;

public class CreateResponse extends ResponseItem {

  public int objectType = 0;
  /**
   * Starts null, unlike CreateRequest, so a written response carries a template only when one is
   * set.
   */
  public TemplateAttribute template = null;
  public String uid = null;
  
  public CreateResponse() {
    super(KMIP.Operation.Create);
  }

  public CreateResponse(int operation) {
    super(operation);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    objectType = tr.convert(KMIP.Tag.ObjectType, objectType);
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);

    // On read, a template is built only when the next tag is one of the four template tags.
    if (!tr.isWrite()) {
      int next = tr.getNextTag();
      if (next == KMIP.Tag.CommonTemplateAttribute || next == KMIP.Tag.PrivateKeyTemplateAttribute || next == KMIP.Tag.PublicKeyTemplateAttribute || next == KMIP.Tag.TemplateAttribute) {
        template = new TemplateAttribute();
      }
    }
    if (template != null) {
      template.convert(tr);
    }
  }

  @Override
  public void log() {
    Log log = Log.func("CreateResponse").log("objectType", objectType).log("uid", uid).end();
    if (template != null) {
      template.log();
    }
    log.leave();
  }
}
