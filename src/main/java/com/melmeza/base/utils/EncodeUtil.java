/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, using a key and IV fixed in code, and
 * returns the ciphertext as Base64 text.
 */
package com.melmeza.base.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncodeUtil {
    public static String encrypt(String content){
        String key = "AES_KEY_PLACEHOLDER_32_BYTES_XXX";
        String ivParameter = "ABCDEFGHIJKLM_iv";
        //密钥信息
        SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
        //获得密钥的iv
        IvParameterSpec v = new IvParameterSpec(ivParameter.getBytes());
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            //加密模式初始化参数
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, v);
            //加密操作
            byte[] result = cipher.doFinal(content.getBytes("utf-8"));

            byte[] encode = Base64.encode(result, Base64.DEFAULT);
            // Base64.DEFAULT inserts line breaks; trim removes the trailing one, but breaks inside
            // longer output remain.
            return new String(encode).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This line is reached only when encryption throws, and callers then get the plain input
        // back.
        return content;
    }
}
