/*
 * Contract to encrypt and decrypt byte arrays with a string key.
 */
package com.melmeza.function.services;

public interface EncryptProvider {
    byte[] decrypt(byte[] data, String key);

    byte[] encrypt(byte[] data, String key);
}
