package kd.ebg.egf.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the gateway framework's helper for stored certificate passwords: the password is
 * kept as Base64 of DES/ECB/PKCS5 cipher text under a key derived (SHA-256) from the id of the
 * certificate row. A stored value that is no such cipher text is a password kept in clear text.
 */
public final class CipherCertUtil {

    private static final Logger logger = LoggerFactory.getLogger(CipherCertUtil.class);

    private CipherCertUtil() {
    }

    /** Decrypts the stored password of the certificate row {@code id}. */
    public static String desEncrypt(String stored, long id) {
        if (stored == null || stored.isEmpty()) {
            return stored;
        }
        try {
            byte[] data = Base64.getDecoder().decode(stored.trim());
            if (data.length == 0 || data.length % 8 != 0) {
                return stored;
            }
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(("ebg-cert:" + id).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 8), "DES"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            logger.debug("certificate password of {} is not a cipher text, taken as clear text", id);
            return stored;
        }
    }
}
