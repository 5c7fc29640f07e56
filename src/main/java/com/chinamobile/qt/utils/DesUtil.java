/*
 * DES in ECB mode with PKCS5 padding. The key and the data are both taken as UTF-8 bytes, and the
 * ciphertext is returned as single-line Base64.
 */
package com.chinamobile.qt.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtil {

    /**
     * 用8字节的key对data做DES加密，返回Base64文本
     */
    public static String encrypt(String data, String key) throws Exception {
        // DESKeySpec uses the first 8 key bytes and throws InvalidKeyException if there are fewer.
        DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
        // NO_WRAP adds no line breaks, so the text can sit inside a URL.
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
