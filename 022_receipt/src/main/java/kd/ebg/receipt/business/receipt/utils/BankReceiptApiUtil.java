/*
 * Talks to a bank login's front-machine proxy through JSON commands of type list or download. Each
 * command is sent through BankFrontProxyRequestImpl for the account and date given at
 * construction. send() finds the proxy address in the bank login's BankFtpProperties, stores it as
 * running parameters of the current request, and parses the text answer. Both public methods build
 * a command, call send(), and then check the answer's code. Listing throws on failure while
 * downloading returns false, so callers must handle the two differently. An EBContext has to be
 * set on the thread before either method is called.
 */
package kd.ebg.receipt.business.receipt.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.atom.impl.BankFrontProxyRequestImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptDownLoadException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.utils.FileCommonUtils;

/**
 * Receipt files of one account and date through the front-machine proxy of the current context's
 * bank login (front_proxy_ip / front_proxy_port): listing a folder and downloading a file. The
 * proxy answers JSON {code, message, ...}; code "001" is a failure.
 */
public class BankReceiptApiUtil {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptApiUtil.class);

    private static final String FAIL_CODE = "001";

    /**
     * Account and date go into every proxy request and into the log lines. transDate may be null,
     * and dateStr() then logs an empty text.
     */
    private final String accNo;
    private final LocalDate transDate;

    public BankReceiptApiUtil(String accNo, LocalDate transDate) {
        this.accNo = accNo;
        this.transDate = transDate;
    }

    /**
     * Downloads path/fileName from the front proxy into savePath under the same name. false when the
     * proxy reports a failure or the file cannot be written.
     */
    public boolean downloadReceiptFileWithPath(String path, String fileName, String savePath) {
        JSONObject request = new JSONObject();
        request.put("type", "download");
        request.put("path", path);
        request.put("fileName", fileName);
        JSONObject response = send(request);
        // Only the exact code "001" counts as a failure. Any other code, including a missing one,
        // falls through to the data check.
        if (Objects.equals(FAIL_CODE, response.getString("code"))) {
            logger.info("前置机代理下载回单文件失败-账号：{}-日期：{}-文件：{}-原因：{}", accNo, dateStr(), fileName,
                    response.getString("message"));
            return false;
        }
        // The file arrives Base64-encoded in data. A missing or empty value is treated as a
        // failure, and nothing is written.
        String data = response.getString("data");
        if (EBGStringUtils.isEmpty(data)) {
            logger.info("前置机代理下载回单文件为空-账号：{}-日期：{}-文件：{}", accNo, dateStr(), fileName);
            return false;
        }
        File saveDir = FileCommonUtils.getFileByPath(savePath);
        // mkdirs runs only when the folder is missing, so a false result here means the folder
        // could not be made and no write is tried.
        if (!saveDir.exists() && !saveDir.mkdirs()) {
            logger.info("回单文件保存目录创建失败：{}", savePath);
            return false;
        }
        // The target path is savePath, then the platform separator, then fileName; for example,
        // savePath a/b and file r.pdf give a/b/r.pdf on Unix.
        boolean isSave = FileCommonUtils.base64ToFile(data, savePath + File.separator + fileName);
        logger.info("前置机代理下载回单文件-账号：{}-日期：{}-文件：{}-保存结果：{}", accNo, dateStr(), fileName, isSave);
        return isSave;
    }

    /**
     * Names of the files in path whose name contains name and ends with fileType (both optional).
     * Throws when the proxy reports a failure.
     */
    public List<String> getFileByName(String name, String fileType, String path) {
        JSONObject request = new JSONObject();
        request.put("type", "list");
        request.put("path", path);
        request.put("name", name);
        // fileType is added only when it is not empty, so an empty value sends no suffix filter.
        if (EBGStringUtils.isNotEmpty(fileType)) {
            request.put("fileType", fileType);
        }
        JSONObject response = send(request);
        if (Objects.equals(FAIL_CODE, response.getString("code"))) {
            throw new ReceiptDownLoadException(String.format(ResManager.loadKDString("前置机代理获取回单文件列表失败：%s。",
                    "BankReceiptApiUtil_0", "ebg-receipt-business"), response.getString("message")));
        }
        List<String> files = new ArrayList<>(16);
        JSONArray array = response.getJSONArray("files");
        // An answer without a files array gives an empty list, not an error.
        if (array != null) {
            files.addAll(array.toJavaList(String.class));
        }
        logger.info("前置机代理获取回单文件列表-账号：{}-日期：{}-目录：{}-文件数：{}", accNo, dateStr(), path, files.size());
        return files;
    }

    /**
     * Sends one JSON command to the proxy of the context's bank login.
     */
    private JSONObject send(JSONObject command) {
        // The bank login and its proxy settings come from the thread's EBContext, so a caller must
        // set that context first.
        EBContext context = EBContext.getContext();
        if (context == null) {
            throw new ReceiptDownLoadException(ResManager.loadKDString("前置机代理请求缺少上下文。",
                    "BankReceiptApiUtil_1", "ebg-receipt-business"));
        }
        String bankLoginId = context.getBankLoginID();
        // Without a bank login id, the default BankFtpProperties are built instead of the settings
        // of a specific login.
        BankFtpProperties ftpProperties = EBGStringUtils.isEmpty(bankLoginId)
                ? EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class)
                : EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        String ip = ftpProperties.getFrontProxyIP();
        Integer port = ftpProperties.getFrontProxyPort();
        // A port of 0 counts as unset, the same as a null port.
        if (EBGStringUtils.isEmpty(ip) || port == null || port == 0) {
            throw new ReceiptDownLoadException(String.format(ResManager.loadKDString("前置机%s的前置机代理程序IP或端口未配置。",
                    "BankReceiptApiUtil_2", "ebg-receipt-business"), bankLoginId));
        }
        // The address reaches BankFrontProxyRequestImpl through running parameters, not through
        // the request object, so it must be written before doBiz is called.
        RequestContextUtils.setRunningParam("front_proxy_ip", ip);
        RequestContextUtils.setRunningParam("front_proxy_port", port.toString());
        BankReceiptRequest request = BankReceiptRequest.builder().accNo(accNo).transDate(transDate)
                .requestStr(command.toJSONString()).build();
        BankReceiptResponseEB responseEB = new BankFrontProxyRequestImpl().doBiz(request);
        // The answer's data is cast to String. An empty answer throws here instead of being parsed
        // into null.
        String responseStr = (String) responseEB.getData();
        if (EBGStringUtils.isEmpty(responseStr)) {
            throw new ReceiptDownLoadException(ResManager.loadKDString("前置机代理未返回数据。",
                    "BankReceiptApiUtil_3", "ebg-receipt-business"));
        }
        return JSONObject.parseObject(responseStr);
    }

    private String dateStr() {
        return transDate == null ? "" : LocalDateUtil.formatDate(transDate);
    }
}
