package com.quanetix.client;

/**
 * Represents a generic key object.
 *
 */
public interface KeyObject extends BaseObject {
}
