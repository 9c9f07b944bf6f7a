/*
 * Declares the operations a partition forwards to a session: generating and importing secret, RSA,
 * EC, EdDSA and XDH keys, generating EC-PRF keys, importing certificates and locating stored
 * objects. Concrete subclasses implement each of them, plus the link back to the owning partition.
 * A session is given back through release once its work is done.
 */
package com.quanetix.client;

import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.EDDSA;
import com.quanetix.common.crypto.XDH;
import com.quanetix.provider.KeyParameters;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

public abstract class Session {
  public abstract Partition getPartition();
  public abstract void release();

  public abstract SecretKeyObject generateSecretKey(final String name, final ObjectType type, final int bitSize, final KeyParameters kp);
  public abstract SecretKeyObject importSecretKey(final String name, final ObjectType type, final byte[] keyValue, final KeyParameters kp);

  public abstract EDPrivateKeyObject generateEddsaKey(final String name, final EDDSA.Curve curve, final KeyParameters kp);
  public abstract XDHPrivateKeyObject generateXdhKey(final String name, final XDH.Curve curve, final KeyParameters kp);

  public abstract EDPrivateKeyObject importEddsaKey(final String name, final EDDSA.Key keyValue, final boolean proprietary, final KeyParameters kp);
  public abstract XDHPrivateKeyObject importXdhKey(final String name, final XDH.Key keyValue, final KeyParameters kp);

  public abstract RSAPrivateKeyObject generateRsaKey(final String name, final int bits, final KeyParameters kp);
  public abstract ECPrivateKeyObject generateEcKey(final String name, final EC.Curve curve, final KeyParameters kp);

  public abstract RSAPublicKeyObject importPubRsaKey(final String name, final RSAPublicKey keyValue, final KeyParameters kp);
  public abstract RSAPrivateKeyObject importRsaKey(final String name, final RSAPrivateCrtKey keyValue, final KeyParameters kp);
  public abstract ECPrivateKeyObject importEcKey(final String name, final ECPrivateKey keyValue, final KeyParameters kp);

  public abstract ECPRFKey generateEcprfKey(final String name, final KeyParameters kp);
  public abstract CertObject importCert(final String name, final X509Certificate cert);

  /**
   * locateObject yields one object and locateObjects every match, and both take the same
   * LocateParams.
   */
  public abstract BaseObject locateObject(LocateParams params);
  public abstract ArrayList<BaseObject> locateObjects(LocateParams params);

  /**
   * This null-tolerant helper lets finally blocks release a session whose acquisition may have
   * failed, as Partition's helpers rely on.
   */
  public static void release(Session session) {
    if (session != null) {
      session.release();
    }
  }
}
