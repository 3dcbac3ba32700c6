package com.valsanor.github.scanner.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts the values the backend sends encrypted in an agent configuration: Base64 of a 12-byte
 * IV followed by the AES-GCM cipher text, under the SHA-256 digest of the shared secret key.
 */
public class AesCrypto {
    private static final Logger logger = LoggerFactory.getLogger(AesCrypto.class);
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Returns null when the value cannot be decrypted with the key.
     */
    public static String decrypt(String cipherText, String key) {
        try {
            // Bytes 0 to 11 are the IV, and the rest is the cipher text followed by the 128-bit
            // tag. Input shorter than 12 bytes makes doFinal throw, so null is returned.
            byte[] input = Base64.getDecoder().decode(cipherText);
            // Hashing always gives a 32-byte key, so AES-256 is used whatever the secret's length.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                    new GCMParameterSpec(TAG_BITS, Arrays.copyOf(input, IV_LENGTH)));
            // doFinal also checks the GCM tag, so a wrong key or changed text throws here.
            byte[] plain = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("Failed to decrypt a configuration value: {}", e.toString());
            return null;
        }
    }
}
