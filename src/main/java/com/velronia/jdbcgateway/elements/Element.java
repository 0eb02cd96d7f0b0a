/*
 * Declares toBytes, which returns an element's serialized form as a byte array.
 */
package com.velronia.jdbcgateway.elements;

public interface Element {
    byte[] toBytes();
}
