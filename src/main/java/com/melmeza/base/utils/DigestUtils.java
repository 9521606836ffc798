/*
 * A single stateless helper that runs text through the platform's MessageDigest and formats the 16
 * result bytes as hex.
 */
package com.melmeza.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests (the login sends the MD5 of the password).
 */
public class DigestUtils {

    /** MD5 of the UTF-8 text as 32 lower-case hex digits. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two digits, high nibble first. Masking with 0xF after the
                // shift removes the sign extension of negative bytes, so byte -1 gives "ff" and
                // byte 10 gives "0a", which keeps the length at 32.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected; it is rethrown
            // unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
