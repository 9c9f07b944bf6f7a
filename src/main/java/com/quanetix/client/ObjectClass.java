/*
 * Maps each object class to its pkcs11 class, its KMIP object type and, where one applies, an
 * ObjectType; the private constructor limits instances to the four constants, which LocateParams
 * compares by reference.
 */
package com.quanetix.client;

public class ObjectClass {
  private final int pkcs11Class;
  private final int kmipObjectType;
  private final ObjectType objectType;

  public int getPkcs11Class() {
    return pkcs11Class;
  }

  public int getKmipObjectType() {
    return kmipObjectType;
  }

  public ObjectType getObjectType() {
    return objectType;
  }

  private ObjectClass(ObjectType objectType, int pkcs11Class, int kmipObjectType) { 
    this.objectType = objectType;
    this.pkcs11Class = pkcs11Class;
    this.kmipObjectType = kmipObjectType;
  }

  public static ObjectClass Certificate = new ObjectClass(
      ObjectType.Certificate,
      1,
      1
      );

  /**
   * PrivateKey and SecretKey carry no ObjectType, so getObjectType returns null for them.
   */
  public static ObjectClass PrivateKey = new ObjectClass(
      null,
      3,
      4
      );

  public static ObjectClass SecretKey = new ObjectClass(
      null,
      4,
      2
      );
  public static ObjectClass PublicKey = new ObjectClass(
      ObjectType.RSAPub,
      2,
      3
      );
}
