/*
 * Encrypts and decrypts text with AES in ECB mode and PKCS5 padding under one constant key.
 * encrypt() turns UTF-8 text into Base64, and decrypt() reverses it.
 */
package com.ralrino.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of the messages exchanged with the licence server: AES with a fixed key,
 * Base64 text.
 */
public final class CryptUtil {

    private static final SecretKeySpec KEY =
            new SecretKeySpec("r3c0rd3r-l1c3n5e".getBytes(StandardCharsets.UTF_8), "AES");

    private CryptUtil() {
    }

    public static String encrypt(String text) throws IOException {
        return Base64.getEncoder().encodeToString(apply(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text) throws IOException {
        // The text is trimmed before Base64 decoding. Invalid Base64 throws
        // IllegalArgumentException rather than IOException.
        return new String(apply(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    private static byte[] apply(int mode, byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Cipher errors, such as bad padding from a wrong input, reach callers as IOException.
            throw new IOException(e);
        }
    }
}
