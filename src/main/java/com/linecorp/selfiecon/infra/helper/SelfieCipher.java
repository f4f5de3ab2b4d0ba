package com.linecorp.selfiecon.infra.helper;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the app stores (ids and tokens in the database and preferences, the secure
 * json files) and decrypts the zip keys the server sends: AES in CBC mode, Base64 text.
 *
 * The key and the iv are fixed, so the same text always gives the same cipher text; the database
 * finds rows by the encrypted value.
 */
public class SelfieCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final byte[] KEY = "selfiecon.cipher".getBytes(UTF_8);

    private static final byte[] IV = "selfiecon.vector".getBytes(UTF_8);

    private SelfieCipher() {
    }

    /**
     * Null and "" are returned as they are, so an absent value stays absent.
     */
    public static String encrypt(String plainText) {
        if (plainText == null || plainText.isEmpty()) {
            return plainText;
        }
        byte[] encrypted = run(Cipher.ENCRYPT_MODE, plainText.getBytes(UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * The reverse of encrypt. Text that encrypt did not make throws IllegalArgumentException.
     */
    public static String decrypt(String encryptedText) {
        if (encryptedText == null || encryptedText.isEmpty()) {
            return encryptedText;
        }
        byte[] decrypted = run(Cipher.DECRYPT_MODE, Base64.decode(encryptedText, Base64.NO_WRAP));
        return new String(decrypted, UTF_8);
    }

    private static byte[] run(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
