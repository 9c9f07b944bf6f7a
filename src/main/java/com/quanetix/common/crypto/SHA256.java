/*
 * Incremental SHA-256 over a MessageDigest from SystemProvider, whose update overloads return this
 * for chaining. Numbers are fed as fixed-width big-endian bytes (8, 4 or 2), strings as UTF-8,
 * BigIntegers through Converter.bigNumToBin and EC points in compressed form. end() yields the
 * digest and resets the digest, and the static hash helpers do one-shot hashing.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.Converter;
import com.quanetix.common.STR;

import java.math.BigInteger;
import java.security.MessageDigest;

public final class SHA256 {
  private MessageDigest md;
    
  public SHA256() {
      md = SystemProvider.MessageDigest.getInstance("SHA-256");
  }
        
  public SHA256 update(byte[] in) {
      // A null array is skipped, so hashing null gives the empty-input digest.
      if (in != null) {
          md.update(in);
      }
      return this;
  }
  
  public SHA256 update(byte[] in, int offset, int length) {
      md.update(in, offset, length);
      return this;
  }

  public SHA256 update(String in) {
      // Null and empty strings both add nothing.
      if (in == null || in.isEmpty()) {
          return this;
      }
      md.update(STR.utf8(in));
      return this;
  }
  
  
  public SHA256 update(long in) {
      byte[] buf = new byte[8];
      Converter.setBE8(buf, 0, in);
      md.update(buf);
      return this;
  }
  
  public SHA256 update(int in) {
      byte[] buf = new byte[4];
      Converter.setBE4(buf, 0, in);
      md.update(buf);
      return this;
  }
  
  public SHA256 update(short in) {
      byte[] buf = new byte[2];
      Converter.setBE2(buf, 0, in);
      md.update(buf);
      return this;
  }

  public byte[] end() {
    // MessageDigest.digest() resets the state, so a later update starts a new hash.
    return md.digest();
  }

  public static byte[] hash(byte[] in) {
      return new SHA256().update(in).end();
  }
  public static byte[] hash(byte[] in, int offset, int size) {
    return new SHA256().update(in, offset, size).end();
}
  
  public static byte[] hash(String in) {
      return new SHA256().update(in).end();
  }

  public SHA256 update(BigInteger in) {
      return update(Converter.bigNumToBin(in));
  }
  
  public SHA256 update(EC.Point in) {
      return update(in.toCompressedOct());
  }
}
