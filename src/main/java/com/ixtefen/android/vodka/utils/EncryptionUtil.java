/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a key and IV
 * taken from VodkaConst strings encoded as UTF-8; the JSON helpers add the string conversion on
 * each side.
 */
package com.ixtefen.android.vodka.utils;

import android.util.Base64;

import com.ixtefen.android.vodka.model.VodkaConst;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {
    private static final String CHARSET = "UTF-8";
    private static final String AES_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    public static byte[] encrypt(byte[] content) throws Exception {
        // The UTF-8 byte length must be a valid AES key length (16, 24 or 32), and the IV's must
        // be 16, or init throws.
        SecretKeySpec key = new SecretKeySpec(VodkaConst.DEFAULT_KEY.getBytes(CHARSET),"AES");
        IvParameterSpec iv = new IvParameterSpec(VodkaConst.TEST_KEY.getBytes(CHARSET));
        Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return cipher.doFinal(content);
    }

    public static byte[] decrypt(byte[] content) throws Exception {
        SecretKeySpec key = new SecretKeySpec(VodkaConst.DEFAULT_KEY.getBytes(CHARSET),"AES");
        IvParameterSpec iv = new IvParameterSpec(VodkaConst.TEST_KEY.getBytes(CHARSET));
        Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return cipher.doFinal(content);
    }

    /**
     * Returns raw ciphertext, whereas decryptJson takes Base64 text, so callers encode in between
     * to round-trip.
     */
    public static byte[] encryptJson(String json) throws Exception {
        return encrypt(json.getBytes(CHARSET));
    }

    public static String decryptJson(String s) throws Exception {
        return new String(decrypt(Base64.decode(s, Base64.NO_WRAP)), CHARSET);
    }

}
