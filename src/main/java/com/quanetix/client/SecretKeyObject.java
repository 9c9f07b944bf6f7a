/*
 * Marks key objects that hold secret keys; it adds no members.
 */
package com.quanetix.client;

public interface SecretKeyObject extends KeyObject {
}
