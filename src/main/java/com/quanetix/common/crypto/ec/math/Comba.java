/*
 * Multiplies or squares numbers of exactly eight 32-bit words, lowest word first, into a
 * sixteen-word result, one column at a time. For output word k, every product x[i]*y[j] with i+j=k
 * is added into a three-word accumulator. The low word is then shifted out into r[k], and the
 * higher words move down to start column k+1. Squaring adds each cross product x[i]*x[j] with i<j
 * once, through a doubling add, instead of twice, which cuts the multiplies from 64 to 36.
 */
package com.quanetix.common.crypto.ec.math;

public class Comba {
	private static final long LMASK = 0xFFFFFFFFL;

	private static long U64(int x) { return x & LMASK; }
    private static long LO(long x) { return x & LMASK; }
    private static long HI(long x) { return x >>> 32; }
	
    /**
     * Column accumulator in which w0, w1 and w2 each keep a 32-bit value in the low half of a
     * long, so adding a word, a product half and a carry cannot overflow the long.
     */
    private static final class Triple {
    	private long w0 = 0;
    	private long w1 = 0;
    	private long w2 = 0;
    
    	private int shift() {
    		int res = (int)w0;
    		w0 = w1;
    		w1 = w2;
    		w2 = 0;
    		return res;
    	}

		/**
		 * Splits the 64-bit product into halves and adds them, rippling the carry upward. Example:
		 * 0xFFFFFFFF*0xFFFFFFFF = 0xFFFFFFFE00000001, so w0 gains 1 and w1 gains 0xFFFFFFFE.
		 */
		void muladd(int x, int y) {
	    	long m = U64(x) * U64(y);
	    	long mLo = LO(m);
	    	long mHi = HI(m);
	    	
			w0 += mLo;          long c = HI(w0); w0 &= LMASK;
			w1 += mHi + c;      c = HI(w1); w1 &= LMASK;
			w2 += c;            w2 &= LMASK;	
		}    	
		
		/**
		 * Adds the product twice as two chained adds, and the carries out of both passes, c and
		 * c2, go into w2.
		 */
		void muladd_2(int x, int y) {
	    	long m = U64(x) * U64(y);
	    	long mLo = LO(m);
	    	long mHi = HI(m);

	    	long t0 = w0 + mLo; long c = HI(t0); t0 &= LMASK;
			long t1 = w1 + mHi + c; c = HI(t1); t1 &= LMASK;

			w0 = t0 + mLo; long c2 = HI(w0); w0 &= LMASK;
			w1 = t1 + mHi + c2; c2 = HI(w1); w1 &= LMASK;
			w2 += c + c2;  w2 &= LMASK;	
		}    	
    }
    
    public static void sqr8(int[] r, int[] x) {
    	Triple w = new Triple();
    	
		w.muladd(x[0], x[0]);     r[0] = w.shift();
		w.muladd_2(x[0],x[1]);    r[1] = w.shift();
		w.muladd_2(x[0],x[2]); w.muladd(x[1],x[1]); r[2] = w.shift();
		w.muladd_2(x[0],x[3]); w.muladd_2(x[1],x[2]); r[3] = w.shift();
		w.muladd_2(x[0],x[4]); w.muladd_2(x[1],x[3]); 
			w.muladd(x[2],x[2]); r[4] = w.shift();
		w.muladd_2(x[0],x[5]); w.muladd_2(x[1],x[4]); w.muladd_2(x[2],x[3]);
                r[5] = w.shift();
		w.muladd_2(x[0],x[6]); w.muladd_2(x[1],x[5]); w.muladd_2(x[2],x[4]); w.muladd(x[3],x[3]);
			r[6] = w.shift();
		w.muladd_2(x[0],x[7]); w.muladd_2(x[1],x[6]); w.muladd_2(x[2],x[5]); w.muladd_2(x[3],x[4]); 
			r[7] = w.shift();
		w.muladd_2(x[1],x[7]); w.muladd_2(x[2],x[6]); w.muladd_2(x[3],x[5]); w.muladd(x[4],x[4]); 
			r[8] = w.shift();
		w.muladd_2(x[2],x[7]); w.muladd_2(x[3],x[6]); w.muladd_2(x[4],x[5]); r[9] = w.shift();
		w.muladd_2(x[3],x[7]); w.muladd_2(x[4],x[6]); w.muladd(x[5],x[5]); r[10] = w.shift();
		w.muladd_2(x[4],x[7]); w.muladd_2(x[5],x[6]); r[11] = w.shift();
		w.muladd_2(x[5],x[7]); w.muladd(x[6],x[6]); r[12] = w.shift();
		w.muladd_2(x[6],x[7]); r[13] = w.shift();
		// The last column needs no shift, because the top product plus the carries fits in w0 and
		// w1, which become the two highest result words.
		w.muladd(x[7],x[7]); 
    	r[14] = (int) w.w0;
    	r[15] = (int) w.w1;
    }

    public static void mul8(int[] r, int[] x, int[] y) {
    	Triple w = new Triple();
    	
    	// Each line handles one column, and its terms are exactly the index pairs that add up to
    	// the output index.
    	w.muladd(x[0],y[0]); r[0] = w.shift();
    	w.muladd(x[0],y[1]); w.muladd(x[1],y[0]); r[1] = w.shift();
    	w.muladd(x[0],y[2]); w.muladd(x[1],y[1]); w.muladd(x[2],y[0]); r[2] = w.shift();
    	w.muladd(x[0],y[3]); w.muladd(x[1],y[2]); w.muladd(x[2],y[1]); w.muladd(x[3],y[0]);
    		r[3] = w.shift();
    	w.muladd(x[0],y[4]); w.muladd(x[1],y[3]); w.muladd(x[2],y[2]); w.muladd(x[3],y[1]);
		w.muladd(x[4],y[0]); r[4] = w.shift();
    	w.muladd(x[0],y[5]); w.muladd(x[1],y[4]); w.muladd(x[2],y[3]); w.muladd(x[3],y[2]);
		w.muladd(x[4],y[1]); w.muladd(x[5],y[0]); r[5] = w.shift();
    	w.muladd(x[0],y[6]); w.muladd(x[1],y[5]); w.muladd(x[2],y[4]); w.muladd(x[3],y[3]);
		w.muladd(x[4],y[2]); w.muladd(x[5],y[1]); w.muladd(x[6],y[0]); r[6] = w.shift();
    	w.muladd(x[0],y[7]); w.muladd(x[1],y[6]); w.muladd(x[2],y[5]); w.muladd(x[3],y[4]);
		w.muladd(x[4],y[3]); w.muladd(x[5],y[2]); w.muladd(x[6],y[1]); w.muladd(x[7],y[0]);
			r[7] = w.shift();
    	w.muladd(x[1],y[7]); w.muladd(x[2],y[6]); w.muladd(x[3],y[5]); w.muladd(x[4],y[4]);
		w.muladd(x[5],y[3]); w.muladd(x[6],y[2]); w.muladd(x[7],y[1]); r[8] = w.shift();
    	w.muladd(x[2],y[7]); w.muladd(x[3],y[6]); w.muladd(x[4],y[5]); w.muladd(x[5],y[4]); 
    		w.muladd(x[6],y[3]); w.muladd(x[7],y[2]); r[9] = w.shift();
    	w.muladd(x[3],y[7]); w.muladd(x[4],y[6]); w.muladd(x[5],y[5]); w.muladd(x[6],y[4]); 
    		w.muladd(x[7],y[3]); r[10] = w.shift();
    	w.muladd(x[4],y[7]); w.muladd(x[5],y[6]); w.muladd(x[6],y[5]); w.muladd(x[7],y[4]);
			r[11] = w.shift();
    	w.muladd(x[5],y[7]); w.muladd(x[6],y[6]); w.muladd(x[7],y[5]); r[12] = w.shift();
    	w.muladd(x[6],y[7]); w.muladd(x[7],y[6]); r[13] = w.shift();
    	w.muladd(x[7],y[7]); 
    	r[14] = (int) w.w0;
    	r[15] = (int) w.w1;
    }
}
