/*
 * Empty checked exception type with no fields or constructors of its own.
 */
package com.evderex.pkcs11;

public class CKException extends Exception {

}
