/*
 * Protects a settings text with two layers of AES. A fresh random 16-character key encrypts the
 * text, and the fixed class key encrypts that random key. enContent returns the URL-safe Base64
 * ciphertext with the 44-character wrapped key appended. decContent splits that tail off, unwraps
 * the key and decrypts the body. Both directions go through encAES and decAES, so a change to the
 * transformation or the Base64 handling must be made on both sides.
 */
package com.evrenia.backuprestore.backup.metadata;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mã hóa, giải mã nội dung của Setting Share
 *
 */
public class ShareContentEncDec {
    /**
     * Serves as both the Cipher transformation and the SecretKeySpec algorithm name.
     */
    private static final String AES = "AES/ECB/PKCS5Padding";

    private final static String secretKey = "YOUR_16_BYTE_KEY";

    public static String enContent(String text)
            throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
        // The first 16 characters of a UUID string are hex digits and two hyphens, all ASCII, so
        // the random key is 16 bytes, an AES-128 key.
        String keyE = UUID.randomUUID().toString().substring(0, 16);
        String text2 = encAES(keyE, text);
        String keyE2 = encAES(secretKey, keyE);
        // Example: a 3-byte text pads to one 16-byte block, which is 24 Base64 characters, so the
        // result is 24 + 44 = 68 characters.
        return text2 + keyE2;
    }

    private static String encAES(String key, String input)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] data = input.getBytes();
        byte[] code = key.getBytes();
        SecretKeySpec secretKeySpec = new SecretKeySpec(code, AES);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        byte[] encryptedData = cipher.doFinal(data);
        return new String(Base64.encode(encryptedData, Base64.URL_SAFE | Base64.NO_WRAP));
    }

    private static String decAES(String key, String input)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] data = Base64.decode(input, 11);
        byte[] code = key.getBytes();
        SecretKeySpec secretKeySpec = new SecretKeySpec(code, AES);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        byte[] decodedData = cipher.doFinal(data);
        return new String(decodedData);
    }

    public static String decContent(String text)
            throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
        // The wrapped key is always 44 characters: 16 key bytes pad to 32 cipher bytes, and Base64
        // with padding kept writes those as 44 characters. Input shorter than 44 makes substring
        // throw.
        String keyDAES256 = text.substring(text.length() - 44, text.length());
        String key = decAES(secretKey, keyDAES256);
        String text2 = text.substring(0, text.length() - 44);
        return decAES(key, text2);
    }
}
