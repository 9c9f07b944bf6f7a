/*
 * Marks key objects that are public keys; it declares no members.
 */
package com.quanetix.client;

public interface PublicKeyObject extends KeyObject {
}
