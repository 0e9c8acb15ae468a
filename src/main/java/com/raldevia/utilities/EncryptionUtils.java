/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding. The key and IV are read from the
 * default shared preferences, where they are stored per app guid as Base64.
 */
package com.raldevia.utilities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.raldevia.codebase.GlobalValues;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Decrypts the content that the server encrypts with the chosen app's key and IV. */
public class EncryptionUtils {

    /** Throws IllegalArgumentException where the text is not this app's encrypted Base64. */
    public static String decryptBase64String(String encrypted) throws UnsupportedEncodingException {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
        // The preference names carry the guid, so each downloaded app has its own key and IV.
        byte[] key = Base64.decode(settings.getString("key" + GlobalValues.appGuid, ""), Base64.DEFAULT);
        byte[] iv = Base64.decode(settings.getString("iv" + GlobalValues.appGuid, ""), Base64.DEFAULT);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // The plaintext bytes are read as UTF-8; UnsupportedEncodingException can only come
            // from that charset name.
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), "UTF-8");
        } catch (GeneralSecurityException e) {
            // Cipher failures, such as a wrong key size or bad padding, surface as
            // IllegalArgumentException, the same type Base64.decode throws for text that is not
            // Base64.
            throw new IllegalArgumentException(e);
        }
    }
}
