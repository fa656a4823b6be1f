/*
 * Builds and reads the share string. The record is serialized to JSON and encrypted with a random
 * 16-character key, and that key is itself encrypted with a fixed key and appended. Both layers
 * use Cipher.getInstance("AES"), which leaves mode and padding to the provider, and URL-safe
 * Base64 with no line breaks. parseData reverses this by taking the last 44 characters as the
 * wrapped key, and it returns null on any decryption, Base64, length or JSON failure.
 */
package jp.wellavio.pinregister;

import android.util.Base64;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUrlEncDec {

    private static final String AES = "AES";
    private static final String secretKey = "REPLACE_WITH_KEY";


    public static String makeshareUrl(String name, String pass, String user, String mac, String pin) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
        ShareQRData obj = new ShareQRData(name, pass, user, mac, pin);

        Gson gson = new Gson();
        String json = gson.toJson(obj);
        // The first 16 characters of a random UUID give a 16-byte AES key; the hyphens at indexes
        // 8 and 13 are part of it.
        String decKey = UUID.randomUUID().toString().substring(0, 16);
        String encData = encAES(decKey, json);

        //encData + encrypted decKey
        return encData + encAES(secretKey, decKey);
    }

    private static String encAES(String key, String value) throws IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException {
        byte[] plainTextBytes = value.getBytes();
        byte[] keyBytes = key.getBytes();

        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, AES);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(plainTextBytes);

        // Uses '-' and '_' instead of '+' and '/' and adds no line breaks, so the result can sit
        // in a URL query parameter.
        return new String(Base64.encode(encrypted, Base64.URL_SAFE | Base64.NO_WRAP));
    }

    /**
     * Returns null for null or empty input and for every failure caught here, so callers only need
     * to test for null.
     */
    public static ShareQRData parseData(String paraValue) {
        if (paraValue == null || paraValue.length() == 0) {
            return null;
        }
        try {
            String dec_data = decshareUrl(paraValue);
            return parseJsonData(dec_data);
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException | UnsupportedEncodingException | IllegalArgumentException | IndexOutOfBoundsException ex) {

        }
        return null;
    }

    private static ShareQRData parseJsonData(String content) {
        if (content == null || content.length() == 0) {
            return null;
        }


        try {
            JSONObject obj = new JSONObject(content);


            // All five keys must be present, or getString throws and null is returned.
            return new ShareQRData(obj.getString("name"), obj.getString("pass"), obj.getString("user"), obj.getString("mac"), obj.getString("pin"));
        } catch (JSONException ex) {

        }

        return null;
    }

    private static String decAES(String key, String value) throws IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException {


        byte[] encrypted = Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        byte[] keyBytes = key.getBytes();

        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, AES);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        // Bytes are turned back into text with the platform default charset, as getBytes used when
        // encrypting.
        return new String(decrypted);
    }

    public static String decshareUrl(String value) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
        // Base64 length of the encrypted 16-character key at the end
        int splitLen = 44;

        // A value shorter than 44 characters makes substring throw IndexOutOfBoundsException,
        // which parseData catches.
        String key = value.substring(value.length() - splitLen, value.length());

        // The trailing part is decrypted first because it yields the key for the leading part.
        String dec_key = decAES(secretKey, key);


        String encData = value.substring(0, value.length() - splitLen);
        return decAES(dec_key, encData);
    }

    /**
     * The field names become the JSON keys that Gson writes and parseJsonData reads back.
     */
    public static class ShareQRData {
        public String pin;
        public String user;
        public String pass;
        public String mac;
        public String name;

        public ShareQRData(String name, String pass, String user, String mac, String pin) {
            this.pin = pin;
            this.user = user;
            this.pass = pass;
            this.mac = mac;
            this.name = name;
        }

        public ShareQRData() {

        }
    }
}
