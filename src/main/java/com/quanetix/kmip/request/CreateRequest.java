/*
 * Create request item made of an object type followed by a template; convert handles both in that
 * order, and log prints the type, then the template inside one function scope.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.TemplateAttribute;

public class CreateRequest extends RequestItem {

  public int objectType = 0;
  public TemplateAttribute template = new TemplateAttribute();

  public CreateRequest() {
    super(KMIP.Operation.Create);
  }

  /**
   * Keeps this same layout but tags the item with another operation code.
   */
  public CreateRequest(int operation) {
    super(operation);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    objectType = tr.convert(KMIP.Tag.ObjectType, objectType);

    // On read, a fresh template replaces the current one only when the next tag is one of the four
    // template tags; a null template is skipped on write.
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
    Log log = Log.func("CreateRequest").log("objectType", objectType).end();
    if (template != null) {
      template.log();
    }
    log.leave();
  }
}
