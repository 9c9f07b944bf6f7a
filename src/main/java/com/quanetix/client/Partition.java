/*
 * Gives callers one entry point per object operation on a partition. Each generate, import,
 * locate, delete or rename call acquires a session from the subclass, forwards the work to it and
 * releases it, so no session outlives a call. Subclasses supply the name, key store, session
 * source, login and random generation. This base keeps the normalized set of object groups.
 * Failures inside a forwarded call reach the caller wrapped in a ProviderException.
 */
package com.quanetix.client;

import com.quanetix.common.Log;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.EDDSA;
import com.quanetix.common.crypto.XDH;
import com.quanetix.provider.KeyParameters;
import com.quanetix.provider.UBKeyStore;

import java.security.ProviderException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class Partition {
  /**
   * Trims every group and drops blank ones. A null set gives an empty set, and {" a ", "a", " "}
   * becomes {"a"} because the set merges duplicates after trimming.
   */
  static Set<String> normalizedGroups(Set<String> groups) {
    Set<String> normalizedGroups = new HashSet<String>();
    if (groups != null) {
      for (String group : groups) {
        String trimmedGroup = group.trim();
        if (trimmedGroup.isEmpty()) {
          continue;
        }
        normalizedGroups.add(trimmedGroup);
      }
    }
    return normalizedGroups;
  }

  protected final Set<String> objectGroups;

  /**
   * A failure is logged and rethrown unchanged, and the log entry is left in every case through
   * the finally block.
   */
  protected Partition(Set<String> objectGroups) {
    final Log log = Log.func("Partition.Constructor").log("groups", objectGroups).end();
    try {
      this.objectGroups = normalizedGroups(objectGroups);
    } catch (Exception e) {
      log.failed(e);
      throw e;
    } finally {
      log.leave();
    }
  }

  public abstract String getName();
  public abstract UBKeyStore getKeyStore();
  /**
   * Each session handed out here is given back through Session.release by the helpers below.
   */
  public abstract Session acquireSession();

  /**
   * Lookup is delegated to Client.getInstance(); getDefault passes a null name.
   */
  public static Partition get(String name) {
    return Client.getInstance().getPartition(name);
  }

  public static Partition getDefault() {
    return get(null);
  }

  private static interface Function<T, R> {
    R apply(T value);
  }

  /**
   * Release runs in the finally block, so a session is returned even when the callback throws.
   * When acquireSession itself fails, Session.release receives null and does nothing. Every
   * exception, a ProviderException included, is wrapped in a new ProviderException.
   */
  private <T> T objectWithSession(Function<Session, T> callback) {
    Session session = null;
    try {
      session = this.acquireSession();
      return callback.apply(session);
    } catch (Exception e) {
      throw new ProviderException(e);
    } finally {
      Session.release(session);
    }
  }

  private static interface Consumer<T> {
    void accept(T value);
  }

  /**
   * Follows the same acquire, run and release sequence as objectWithSession, for callbacks with no
   * result. The raw Consumer hands the session over as Object, so each callback casts it back.
   */
  private void withSession(Consumer callback) {
    Session session = null;
    try {
      session = this.acquireSession();
      callback.accept(session);
    } catch (Exception e) {
      throw new ProviderException(e);
    } finally {
      Session.release(session);
    }
  }

  /**
   * This and each generate or import method below only forward their arguments to the session
   * method of the same name inside objectWithSession.
   */
  public ECPrivateKeyObject generateEcKey(final String name, final EC.Curve curve, final KeyParameters kp) {
    return this.objectWithSession(new Function<Session, ECPrivateKeyObject>() {
      public ECPrivateKeyObject apply(Session session) {
        return session.generateEcKey(name, curve, kp);
      }
    });
  }

  public RSAPrivateKeyObject generateRsaKey(final String name, final int bits, final KeyParameters kp) {
    return this.objectWithSession(new Function<Session, RSAPrivateKeyObject>() {
      public RSAPrivateKeyObject apply(Session session) {
        return session.generateRsaKey(name, bits, kp);
      }
    });
  }

  public EDPrivateKeyObject generateEddsaKey(final String name, final EDDSA.Curve curve, final KeyParameters kp) {
    return this.objectWithSession(new Function<Session, EDPrivateKeyObject>() {
      public EDPrivateKeyObject apply(Session session) {
        return session.generateEddsaKey(name, curve, kp);
      }
    });
  }

  public XDHPrivateKeyObject generateXdhKey(final String name, final XDH.Curve curve, final KeyParameters kp) {
    return this.objectWithSession(new Function<Session, XDHPrivateKeyObject>() {
      public XDHPrivateKeyObject apply(Session session) {
        return session.generateXdhKey(name, curve, kp);
      }
    });
  }

  public SecretKeyObject generateSecretKey(final String name, final ObjectType type, final int bitSize, final KeyParameters kp) {
    return this.objectWithSession(new Function<Session, SecretKeyObject>() {
      public SecretKeyObject apply(Session session) {
        return session.generateSecretKey(name, type, bitSize, kp);
      }
    });
  }

  public ECPRFKey generateEcprfKey(final String name, final KeyParameters kp) {
    return this.objectWithSession(new Function<Session, ECPRFKey>() {
      public ECPRFKey apply(Session session) {
        return session.generateEcprfKey(name, kp);
      }
    });
  }

  public SecretKeyObject importSecretKey(final String name, final ObjectType type, final byte[] keyValue, final KeyParameters kp) {
    return this.objectWithSession(new Function<Session, SecretKeyObject>() {
      public SecretKeyObject apply(Session session) {
        return session.importSecretKey(name, type, keyValue, kp);
      }
    });
  }

  public RSAPrivateKeyObject importRsaKey(final String name, final RSAPrivateCrtKey keyValue, final KeyParameters kp) {
    return this.objectWithSession(new Function<Session, RSAPrivateKeyObject>() {
      public RSAPrivateKeyObject apply(Session session) {
        return session.importRsaKey(name, keyValue, kp);
      }
    });
  }

  public RSAPublicKeyObject importPubRsaKey(final String name, final RSAPublicKey keyValue, final KeyParameters kp) {
    return this.objectWithSession(new Function<Session, RSAPublicKeyObject>() {
      public RSAPublicKeyObject apply(Session session) {
        return session.importPubRsaKey(name, keyValue, kp);
      }
    });
  }

  public ECPrivateKeyObject importEcKey(final String name, final ECPrivateKey keyValue, final KeyParameters kp) {
    return this.objectWithSession(new Function<Session, ECPrivateKeyObject>() {
      public ECPrivateKeyObject apply(Session session) {
        return session.importEcKey(name, keyValue, kp);
      }
    });
  }

  public CertObject importCert(final String name, final X509Certificate cert) {
    return this.objectWithSession(new Function<Session, CertObject>() {
      public CertObject apply(Session session) {
        return session.importCert(name, cert);
      }
    });
  }

  /**
   * The object deletes itself through the borrowed session.
   */
  public void deleteObject(final BaseObject object) {
    this.withSession(new Consumer() {
      public void accept(Object session) {
        object.delete((Session)session);
      }
    });
  }

  /**
   * Renaming to the current name returns before any session is acquired. The comparison is exact
   * and case-sensitive.
   */
  public void changeObjectName(final BaseObject object, final String newName) {
    if (object.getName().equals(newName)) {
      return;
    }

    this.withSession(new Consumer() {
      public void accept(Object session) {
        object.changeName((Session)session, newName);
      }
    });
  }

  public abstract void login(char[] pin);

  /**
   * locateObject yields one object and locateObjects a list. How matches are chosen is decided by
   * the session.
   */
  public BaseObject locateObject(final LocateParams params) {
    return this.objectWithSession(new Function<Session, BaseObject>() {
      public BaseObject apply(Session session) {
        return session.locateObject(params);
      }
    });
  }

  public ArrayList<BaseObject> locateObjects(final LocateParams params) {
    return this.objectWithSession(new Function<Session, ArrayList<BaseObject>>() {
      public ArrayList<BaseObject> apply(Session session) {
        return session.locateObjects(params);
      }
    });
  }

  /**
   * Returns the stored set itself, which was built once in the constructor.
   */
  public Set<String> getObjectGroups() {
    return this.objectGroups;
  }

  public abstract void seedRandom(byte[] seed);
  public abstract void genRandom(byte[] data);
}
