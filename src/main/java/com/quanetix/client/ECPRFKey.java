/*
 * Marks a key object as an ECPRF key; it declares no members.
 */
package com.quanetix.client;

public interface ECPRFKey extends KeyObject {

}
