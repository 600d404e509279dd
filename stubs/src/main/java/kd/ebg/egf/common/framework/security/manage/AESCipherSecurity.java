package kd.ebg.egf.common.framework.security.manage;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * Stand-in for the gateway framework's protection of stored secrets (certificate and key files in
 * aqap_bd_cert), with javax.crypto.
 * <p>
 * Stored form: {@code "{<version>}<Base64 data>"}; text without the {@code {n}} prefix is version
 * 0. Version 0: the Base64 data is the file itself. Version 1: the Base64 data is a 16-byte IV
 * followed by the AES/CBC/PKCS5Padding encryption of the file, with a 128-bit key taken from the
 * SHA-256 of the secret in system property {@code ebg.cipher.secret} (default "ebg-standin-secret").
 */
public class AESCipherSecurity {

    public static final int PLAIN = 0;
    public static final int AES_CBC = 1;

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public AESCipherSecurity() {
    }

    /** Splits the stored text into version and cipher data (the bytes are decoded by the caller). */
    public CipherInfo getCipherInfo(String data) {
        if (data == null) {
            throw EBExceiptionUtil.serviceException("证书内容为空。");
        }
        String text = data.trim();
        int version = PLAIN;
        if (text.startsWith("{")) {
            int end = text.indexOf('}');
            if (end > 1) {
                try {
                    version = Integer.parseInt(text.substring(1, end).trim());
                    text = text.substring(end + 1).trim();
                } catch (NumberFormatException e) {
                    version = PLAIN;
                }
            }
        }
        return new CipherInfo(version, text);
    }

    /** The file bytes behind the decoded cipher data of the given version. */
    public byte[] decryptToBytes(byte[] data, int cipherVersion) {
        if (data == null) {
            return null;
        }
        switch (cipherVersion) {
            case PLAIN:
                return data;
            case AES_CBC:
                if (data.length < 17) {
                    throw EBExceiptionUtil.serviceException("证书密文长度不正确。");
                }
                try {
                    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                    cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
                    return cipher.doFinal(data, 16, data.length - 16);
                } catch (GeneralSecurityException e) {
                    throw EBExceiptionUtil.serviceException("证书解密失败：" + e.getMessage(), e);
                }
            default:
                throw EBExceiptionUtil.serviceException("不支持的证书加密版本：" + cipherVersion);
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        String secret = System.getProperty("ebg.cipher.secret", "ebg-standin-secret");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
