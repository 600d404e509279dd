package kd.ebg.egf.common.utils;

import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;

/**
 * Stand-in for the gateway framework's decryption of certificates kept for the front-machine
 * proxy. They are stored in the same protected form as every other certificate of the stand-in
 * (see {@link AESCipherSecurity}: version 0 plain, version 1 AES/CBC under the installation
 * secret), so one prepared certificate file serves both readers. The tenant and certificate ids
 * name the certificate in error messages.
 */
public final class DesUtil {

    private DesUtil() {
    }

    public static byte[] decryptProxyCert(byte[] content, String customId, int cipherVersion, String certId) {
        if (content == null) {
            return null;
        }
        try {
            return new AESCipherSecurity().decryptToBytes(content, cipherVersion);
        } catch (RuntimeException e) {
            throw EBExceiptionUtil.serviceException(String.format("证书%1$s（租户%2$s）解密失败：%3$s", certId, customId,
                    e.getMessage()), e);
        }
    }
}
