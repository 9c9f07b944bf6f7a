/*
 * Collects optional filters for locating key objects. Each constructor sets one or two of them,
 * those taking a type or class then align the Certificate case, and the getters turn the type or
 * class into KMIP values, with -1 when nothing applies.
 */
package com.quanetix.client;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Query params to filter KeyObjects results.
 *
 */
public class LocateParams {
  public long uid = 0;
  public String name = null;
  public X500Principal subject = null;
  public X509Certificate x509 = null;
  public long privateKeyUid = 0;
  public ObjectType objectType = null;
  public ObjectClass objectClass = null;

  /**
   * Since each constructor sets only one of class or type, both end up Certificate whenever either
   * is; fields assigned directly after construction are not aligned, as only constructors call
   * this.
   */
  private void checkCertificateTypeAndClass() {
    // If objectClass is Certificate, then objectType is Certificate too, and vice versa.
    if (objectClass == ObjectClass.Certificate) {
      objectType = ObjectType.Certificate;
    }
    if (objectType == ObjectType.Certificate) {
      objectClass = ObjectClass.Certificate;
    }
  }
  
  public LocateParams() {
  }

  public LocateParams(long uid) {
    this.uid = uid;
  }

  public LocateParams(String name) {
    this.name = name;
  }

  public LocateParams(ObjectType objectType, long uid) {
    this.objectType = objectType;
    this.uid = uid;
    checkCertificateTypeAndClass();
  }

  public LocateParams(ObjectClass objectClass, long uid) {
    this.objectClass = objectClass;
    this.uid = uid;
    checkCertificateTypeAndClass();
  }

  public LocateParams(ObjectClass objectClass, String name) {
    this.objectClass = objectClass;
    this.name = name;
    checkCertificateTypeAndClass();
  }

  public LocateParams(ObjectType objectType, String name) {
    this.objectType = objectType;
    this.name = name;
    checkCertificateTypeAndClass();
  }

  public LocateParams(ObjectType objectType) {
    this.objectType = objectType;
    checkCertificateTypeAndClass();
  }

  public LocateParams(ObjectClass objectClass) {
    this.objectClass = objectClass;
    checkCertificateTypeAndClass();
  }

  /**
   * Reads only objectType, so a search by class alone, e.g. ObjectClass.PrivateKey, gives -1.
   */
  public int getKmipAlg() {
    if (objectType == null) {
      return -1;
    }
    return objectType.getKmipAlg();
  }

  /**
   * Type takes precedence over class, e.g. only ObjectClass.SecretKey set gives 2, its KMIP object
   * type, and neither set gives -1.
   */
  public int getKmipObjectType() {
    if (objectType != null) {
      return objectType.getKmipObjectType();
    }
    if (objectClass != null) {
      return objectClass.getKmipObjectType();
    }
    return -1;
  }
  
}
