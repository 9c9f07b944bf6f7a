package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.TemplateAttribute;

/**
 * Create key pair request: optional common, private-key and public-key templates, each written
 * under its own structure tag.
 */
public class CreateKeyPairRequest extends RequestItem {

  public TemplateAttribute common = null;
  public TemplateAttribute prv = null;
  public TemplateAttribute pub = null;

  public CreateKeyPairRequest() {
    super(KMIP.Operation.CreateKeyPair);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // The order is fixed: common, then private, then public. On read, each template is taken only
    // when its tag is next.
    common = convertTemplate(tr, KMIP.Tag.CommonTemplateAttribute, common);
    prv = convertTemplate(tr, KMIP.Tag.PrivateKeyTemplateAttribute, prv);
    pub = convertTemplate(tr, KMIP.Tag.PublicKeyTemplateAttribute, pub);
  }

  /**
   * Read only when the next tag is the given one; a null template is not written.
   */
  private static TemplateAttribute convertTemplate(KMIPConverter tr, int tag, TemplateAttribute template) throws KMIPConvertException {
    if (!tr.isWrite() && tr.getNextTag() == tag) {
      template = new TemplateAttribute();
    }
    if (template != null) {
      // The tag is forced, so a template built with the default TemplateAttribute tag is written
      // under this role's tag.
      template.tag = tag;
      template.convert(tr);
    }
    return template;
  }

  @Override
  public void log() {
    Log log = Log.func("CreateKeyPairRequest").end();
    for (TemplateAttribute template : new TemplateAttribute[] { common, prv, pub }) {
      if (template != null) {
        template.log();
      }
    }
    log.leave();
  }
}
