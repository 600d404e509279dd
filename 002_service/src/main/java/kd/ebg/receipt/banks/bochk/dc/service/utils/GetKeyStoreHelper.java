/*
 * Loads a customer's PGP private key that is stored as a bank login certificate and returns it as
 * text. getPgpPrivateKey looks up the certificate by the given name together with the bank login
 * id and custom id from the request context. It then unwraps the stored content through
 * getCipherInfo, decrypts it with DesUtil.decryptProxyCert, and converts the bytes to a string
 * through getKey.
 */
package kd.ebg.receipt.banks.bochk.dc.service.utils;

import java.util.Base64;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.model.CertInfo;
import kd.ebg.receipt.common.model.repository.UserCertRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class GetKeyStoreHelper {


    public static String getPgpPrivateKey(String customPgpPriKey) {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(customPgpPriKey,
                RequestContextUtils.getRequestContext().getBankLoginID(),
                RequestContextUtils.getRequestContext().getCustomID());
        // A missing certificate stops the call with a localized service exception before any
        // decoding or decryption is attempted.
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("\u83b7\u53d6\u5ba2\u6237pgp\u79c1\u94a5\u5931\u8d25\uff0c\u8bf7\u5148\u5230\u5bf9\u5e94\u524d\u7f6e\u673a\u914d\u7f6e\u9875\u9762\u914d\u7f6e\u79c1\u94a5\u3002",
                    "", "ebg-aqap-proxy"));
        }
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        // Decryption takes the certificate's custom id and cert id together with the cipher
        // version read from the stored content.
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
        return getKey(fileContent);
    }

    private static CipherInfo getCipherInfo(String data) {
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);

        //Base64的兼容性
        if (cipherInfo.getCipherVersion() == 0) {
            // Version 0 content is decoded with java.util.Base64, which throws
            // IllegalArgumentException on characters outside the alphabet. Other versions use
            // Commons Codec, which skips such characters.
            cipherInfo.setFileBytes(Base64.getDecoder().decode(cipherInfo.getCipherData()));
        } else {
            cipherInfo.setFileBytes(org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData()));
        }
        return cipherInfo;
    }

    private static String getKey(byte[] fileContent) {
        return StringUtils.byteToString(fileContent);
    }
}
