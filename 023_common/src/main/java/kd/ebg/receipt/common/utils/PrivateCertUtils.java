/*
 * Turns a bank login's stored certificate into a private-key string and, for relative key paths,
 * writes that key to a file under the working directory. getPrivateKey loads the CertInfo for the
 * tenant, getCipherInfo base64-decodes its cipher data, AESCipherSecurity decrypts it with the
 * recorded cipher version, and getKey turns the bytes into text. getPrivatePath reuses that key
 * and rewrites the file through createFile when it is missing or older than twelve hours.
 */
package kd.ebg.receipt.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import kd.bos.context.RequestContext;
import kd.bos.util.ConfigurationUtil;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.CertInfo;
import kd.ebg.receipt.common.model.repository.UserCertRepository;

import org.apache.commons.codec.binary.Base64;

public class PrivateCertUtils {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(PrivateCertUtils.class);

    /**
     * 获得私钥
     */
    public static String getPrivateKey(String configId, String bankLoginId) {
        //从用户证书库获取CertInfo
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(configId, bankLoginId, RequestContext.get().getTenantId());
        // No certificate for this tenant and login gives null rather than an exception.
        if (certInfo == null) {
            return null;
        }
        AESCipherSecurity cipherSecurity = SpringContextUtil.getBean(AESCipherSecurity.class);
        //解析出文件文件内容
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        //根据文件内容、密码版本拿到私钥文件内容
        byte[] fileContent = cipherSecurity.decryptToBytes(cipherInfo.getFileBytes(), cipherInfo.getCipherVersion());
        //根据私钥文件内容拿到私钥
        return getKey(fileContent);
    }

    private static CipherInfo getCipherInfo(String data) {
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);
        // The stored content is parsed by the security bean; only its cipher data is
        // base64-decoded, and those bytes are what decryptToBytes receives.
        cipherInfo.setFileBytes(Base64.decodeBase64(cipherInfo.getCipherData()));
        return cipherInfo;
    }

    private static String getKey(byte[] fileContent) {
        return StringUtils.byteToString(fileContent);
    }


    /**
     * @param privateFilePath 客户传入的私钥文件地址
     */
    public static String getPrivatePath(String configId, String bankLoginId, String privateFilePath, String fileName) {
        // Null or empty paths, and paths starting with /, are returned unchanged with no key read
        // or written; any other value only triggers the lookup, since its content is not used in
        // the built path.
        if (StringUtils.isEmpty(privateFilePath)) {
            return privateFilePath;
        }
        //以/开头的路径直接使用
        if (privateFilePath.startsWith("/")) {
            return privateFilePath;
        }
        // The key is fetched before the freshness check, so decryption runs on every call that
        // reaches here, even when the existing file is reused.
        String privateKey = getPrivateKey(configId, bankLoginId);

        StringBuilder filePath = new StringBuilder();
        String storageRootPath = FileCommonUtils.checkPath(ConfigurationUtil.getString("user.dir"));

        // Example: with user.dir /app, account 1001, login L1 and fileName key.pem, the result is
        // /app/receipt/1001/L1/private/key.pem where the separator is /.
        filePath.append(storageRootPath).append(File.separator).append("receipt").append(File.separator).append(RequestContext.get().getAccountId());

        filePath.append(File.separator).append(bankLoginId);
        filePath.append(File.separator).append("private");

        String filePathPre = filePath.toString();
        StringBuilder fullPrivateFilePathBuilder = new StringBuilder(filePathPre)
                .append(File.separator).append(fileName);
        String fullPrivateFilePath = fullPrivateFilePathBuilder.toString();
        File decodeFile = FileCommonUtils.getFileByPath(fullPrivateFilePath);
        //超过12小时的私钥文件删除后重建
        if (System.currentTimeMillis() - decodeFile.lastModified() > 1000 * 60 * 60 * 12) {
            boolean isDelete = decodeFile.delete();
            logger.info("删除私钥文件是否成功-{}", isDelete);
        }
        boolean fileExist = decodeFile.exists();
        // createFile either returns true or throws, so a failed write surfaces as a service
        // exception and no path is returned.
        if (!fileExist) {
            boolean isCreate = createFile(privateKey, filePathPre, fileName);
            if (isCreate) {
                logger.info("创建私钥文件成功-{}", fullPrivateFilePath);
            }
        }
        return fullPrivateFilePath;
    }

    /**
     * 把私钥内容写入文件
     *
     * @param context  私钥内容
     * @param filePath 文件目录
     * @param fileName 文件名
     */
    public static boolean createFile(String context, String filePath, String fileName) {
        // Parent directories are created when missing and any existing file is removed first, so
        // the file holds only the new content, written as UTF-8.
        String fullPath = filePath + File.separator + fileName;
        try {
            File file = FileCommonUtils.getFileByPath(fullPath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (file.exists()) {
                boolean isDelete = file.delete();
                logger.info("文件-{}-是否删除：{}", file.getName(), isDelete);
            }

            boolean isCreate = file.createNewFile();
            logger.info("文件-{}-是否创建：{}", file.getName(), isCreate);

            try (Writer write = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                write.write(context);
                write.flush();
            }
            return true;
        } catch (Exception e) {
            // Any I/O failure, including a directory that could not be created showing up at
            // createNewFile, is rethrown as a service exception.
            throw EBExceiptionUtil.serviceException(e);
        }
    }


}
