/*
 * Marks key objects that are private keys; it adds no members.
 */
package com.quanetix.client;

public interface PrivateKeyObject extends KeyObject {
}
