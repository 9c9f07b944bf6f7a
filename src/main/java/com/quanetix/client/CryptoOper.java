/*
 * Lazily takes a session from the key's partition in checkSession, so keyObject must be set first;
 * releaseSession and reset hand it back and clear the field.
 */
package com.quanetix.client;

/**
 * CryptoOper is the base class for the different operations.
 */
public class CryptoOper {

  protected Session session = null;
  public KeyObject keyObject = null;

  protected void checkSession() {
    if (session == null) {
      session = keyObject.getPartition().acquireSession();
    }
  }
  
  protected void releaseSession() {
    if (session != null) {
      session.release();
    }
    session = null;
  }

  public void reset() {
    releaseSession();
  }

}
