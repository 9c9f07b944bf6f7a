package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.TemplateAttribute;
import com.quanetix.kmip.object.ManagedObject;

public class RegisterRequest extends RequestItem {

  /**
   * Written as set and not derived from object.
   */
  public int objectType = 0;
  public TemplateAttribute template = new TemplateAttribute();
  public ManagedObject object = null;

  public RegisterRequest() {
    super(KMIP.Operation.Register);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    objectType = tr.convert(KMIP.Tag.ObjectType, objectType);

    // When reading, a template is only decoded if the next tag is one of the four template kinds;
    // a null template is not written.
    if (!tr.isWrite()) {
      int next = tr.getNextTag();
      // Reading clears the default template, so it stays null when the message has none.
      template = null;
      if (next == KMIP.Tag.CommonTemplateAttribute || next == KMIP.Tag.PrivateKeyTemplateAttribute || next == KMIP.Tag.PublicKeyTemplateAttribute || next == KMIP.Tag.TemplateAttribute) {
        template = new TemplateAttribute();
      }
    }
    if (template != null) {
      template.convert(tr);
    }

    // On read the structure tag of the object picks its class.
    if (!tr.isWrite()) {
      object = ManagedObject.create(tr.getNextTag());
    }
    // object is not optional. It follows the template and must be set before writing.
    object.convert(tr);
  }

  @Override
  public void log() {
    Log log = Log.func("RegisterRequest").log("objectType", objectType).end();
    if (template != null) {
      template.log();
    }
    if (object != null) {
      object.log();
    }
    log.leave();
  }
}
