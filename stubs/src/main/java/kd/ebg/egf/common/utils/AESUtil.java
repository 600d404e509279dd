package kd.ebg.egf.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the gateway framework's AES helper for stored secrets (passwords of logins, SFTP,
 * monitors). A secret is AES/CBC/PKCS5 encrypted with a random IV in front and stored as Base64.
 * The key is derived (SHA-256) from a key id - for example the id of the stored row - or, without
 * one, from the installation key (system property {@code ebg.aes.key}, else a built-in phrase).
 */
public final class AESUtil {

    private static final Logger logger = LoggerFactory.getLogger(AESUtil.class);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private AESUtil() {
    }

    /** Encrypts with the installation key. */
    public static String encrypt(String plain) {
        return encrypt(plain, null);
    }

    private static String encrypt(String plain, String keyId) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(keyId), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts a stored secret with the key of {@code keyId} (the installation key when empty). A
     * value that is not such a cipher text (a secret kept in clear text) is returned unchanged.
     */
    public static String unencryptedDesEncrypt(String cipherText, String keyId) {
        if (cipherText == null || cipherText.isEmpty()) {
            return cipherText;
        }
        try {
            byte[] all = Base64.getDecoder().decode(cipherText.trim());
            if (all.length <= IV_LENGTH || (all.length - IV_LENGTH) % 16 != 0) {
                return cipherText;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(keyId), new IvParameterSpec(Arrays.copyOf(all, IV_LENGTH)));
            byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            logger.debug("value is not an AES cipher text, taken as clear text: {}", e.getMessage());
            return cipherText;
        }
    }

    private static SecretKeySpec key(String keyId) throws GeneralSecurityException {
        String seed = keyId == null || keyId.isEmpty()
                ? System.getProperty("ebg.aes.key", "ebg-receipt-stand-in-key") : "ebg-row-key:" + keyId;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
