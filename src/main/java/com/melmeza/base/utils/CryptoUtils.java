package com.melmeza.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of message bytes for EMChatManager's encrypt provider. init(1) selects AES with the
 * app's message key; any other mode passes the bytes through unchanged.
 */
public class CryptoUtils {

    private static final int MODE_AES = 1;

    private static final String MESSAGE_KEY_SEED = "com.melmeza.echat.message";

    private SecretKeySpec key;

    public void init(int mode) {
        if (mode != MODE_AES) {
            key = null;
            return;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(MESSAGE_KEY_SEED.getBytes(StandardCharsets.UTF_8));
            byte[] aesKey = new byte[16];
            System.arraycopy(digest, 0, aesKey, 0, aesKey.length);
            key = new SecretKeySpec(aesKey, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int cipherMode, byte[] data) throws GeneralSecurityException {
        if (key == null) {
            return data;
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(cipherMode, key);
        return cipher.doFinal(data);
    }
}
