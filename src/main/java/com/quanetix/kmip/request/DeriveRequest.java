/*
 * Builds the payload of a derive key request. It carries the object type, a required base uid and
 * a template, in that order.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.TemplateAttribute;

/**
 * Derive key request: a new symmetric key from the base object uid, described by the template.
 */
public class DeriveRequest extends RequestItem {

  /**
   * The default is the symmetric key type, so a caller that leaves it alone asks for a symmetric
   * key.
   */
  public int objectType = KMIP.ObjectType.SymmetricKey;
  public String uid = null;
  public TemplateAttribute template = new TemplateAttribute();

  public DeriveRequest() {
    super(KMIP.Operation.DeriveKey);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    objectType = tr.convert(KMIP.Tag.ObjectType, objectType);
    // Unlike the optional uid fields in other requests, this one uses plain convert, so the base
    // uid is always part of the payload.
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);
    // The template is always present. On read, its structure tag is taken from the message.
    template.convert(tr);
  }

  @Override
  public void log() {
    Log log = Log.func("DeriveRequest").log("objectType", objectType).log("uid", uid).end();
    template.log();
    log.leave();
  }
}
