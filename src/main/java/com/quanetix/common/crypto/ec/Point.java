/*
 * Holds an elliptic curve point as three fixed-size word arrays and hands every operation to its
 * Curve, which fills, reads and compares those arrays. Constructors pass the affine x and y, given
 * as BigInteger or word arrays, to curve.init. dbl, add and mul each build a new point and let the
 * curve write into it, so they leave their receiver unchanged. Encoding works in two passes: a
 * call with a null buffer only returns the length, and a second call writes the bytes.
 */
package com.quanetix.common.crypto.ec;

import com.quanetix.common.crypto.ec.math.UInt;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * Elliptic curve point implementation.
 */
public final class Point {
	final Curve curve;
    final int[] x = new int[Curve.MAX_LEN];
    final int[] y = new int[Curve.MAX_LEN];
    /**
     * isInfinity treats an all-zero z as the point at infinity. Each array is MAX_LEN words long
     * whatever the curve's own length, so copy can move the arrays whole.
     */
    final int[] z = new int[Curve.MAX_LEN];

    Point() {
    	curve = null;
    }

    Point(Curve curve) {
    	this.curve = curve;
    }
    
    public Point(Curve curve, BigInteger x, BigInteger y) {
    	this.curve = curve;

    	int[] xx = curve.alloc();
		UInt.fromBigInteger(curve.length, xx, x);
		
    	int[] yy = curve.alloc();
		UInt.fromBigInteger(curve.length, yy, y);
		
		curve.init(this, xx, yy);
    }
    
    Point(Curve curve, int[] x, int[] y) {
    	this.curve = curve;
		curve.init(this, x, y);
    }
    
    BigInteger getX() {
    	int[] x = curve.alloc();
    	curve.getCoord(this, x, null);
		return UInt.toBigInteger(curve.length, x);
    }

    BigInteger getY() {
    	int[] y = curve.alloc();
    	curve.getCoord(this, null, y);
		return UInt.toBigInteger(curve.length, y);
    }

	byte[] toOct() {
		int l = toOct(null, 0);
		byte[] t = new byte[l];
		toOct(t, 0);
		return t;
	}

	byte[] toCompressedOct() {
		int l = toCompressedOct(null, 0);
		byte[] t = new byte[l];
		toCompressedOct(t, 0);
		return t;
	}

	int toOct(byte[] buf, int offs) {
		int l = curve.getBytes();
		if (buf != null)
			curve.toOct(this, buf, offs);
		// The uncompressed length is one leading byte plus both coordinates, so a 32-byte field
		// gives 65.
		return l*2+1;
	}
	
	int toCompressedOct(byte[] buf, int offs) {
		int l = curve.getBytes();
		if (buf != null)
			curve.toCompressedOct(this, buf, offs);
		// The compressed form keeps one extra byte and x only, so a 32-byte field gives 33.
		return l+1;
	}

    boolean isInfinity() {
    	return 0 != UInt.isZero(curve.length, z);
    }

    boolean isOnCurve() {
    	return curve.isOnCurve(this);
    }
    
    public boolean equals(Object obj) {
    	if (this == obj)
    		return true;
    	
    	if (obj == null)
    		return false;
    	
    	if (obj instanceof Point) {
    		return curve.equ(this, (Point)obj);
    	} else if (obj instanceof ECPoint) {
    		return curve.equ(this, (ECPoint)obj);
    	} else {
    		return false;
    	}
    }
    
    public Point dbl() {
    	Point r = new Point(curve);
    	curve.dbl(r, this, null);
    	return r;
    }
    
    public Point add(Point p) {
    	Point r = new Point(curve);
    	curve.add(r, this, p, null);
    	return r;
    }
    
    public Point mul(BigInteger m) {
    	int x[] = curve.alloc();
		UInt.fromBigInteger(curve.length, x, m);
    	return mul(x);
    }
    
    Point mul(int x[]) {
    	Point r = new Point(curve);
    	curve.mul(r, this, x);
    	return r;
    }
    
    static void copy(Point r, Point p) {
        System.arraycopy(p.x, 0, r.x, 0, Curve.MAX_LEN);
        System.arraycopy(p.y, 0, r.y, 0, Curve.MAX_LEN);
        System.arraycopy(p.z, 0, r.z, 0, Curve.MAX_LEN);
    }
}
