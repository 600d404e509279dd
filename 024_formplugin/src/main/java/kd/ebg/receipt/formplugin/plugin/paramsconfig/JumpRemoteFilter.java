/*
 * Checks a bank-login record's receipt fetch settings and tests the connection they describe; if
 * it works, it opens a remote file list page for browsing the bank's raw receipt files.
 * interceptor reads the record's receipt way and follows one of two paths. For the front-proxy way
 * it validates IP, port and path, tests the proxy and asks it to list the path. For SFTP it
 * validates host, port and user, prepares the password and an optional private key, connects and
 * changes into the path. Failures come back as InterceptorResultInfo.fail with a user message
 * rather than as exceptions, and checkValueIsIntType supplies the port check for both paths.
 */
package kd.ebg.receipt.formplugin.plugin.paramsconfig;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.util.ConfigurationUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.AESUtil;
import kd.ebg.receipt.business.receipt.atom.impl.BankFrontProxyRequestImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.utils.ReceiptDownloadConnectMonitorUtils;
import kd.ebg.receipt.common.constant.monitor.ReceiptPushWayEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.PrivateCertUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;
import kd.ebg.receipt.formplugin.plugin.util.ShowPageUtil;
import kd.ebg.receipt.formplugin.pojo.receipt.InterceptorResultInfo;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptFileListResponseBody;
import kd.ebg.receipt.formplugin.util.StringUtil;

public class JumpRemoteFilter {
    /**
     * Mask shown in the form for a stored password; when the field still holds it, the real value
     * is read from the page cache under cacheKeyPre plus the field name.
     */
    private static final String cipher = "******";
    private static final String cacheKeyPre = "password_";
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(JumpRemoteFilter.class);
    /**
     * Form ids of the two list pages opened on success, one per receipt way.
     */
    public static final String RECEIPT_REMOTE_SFTP_FILE_KEY = "receipt_remote_sftp_file";
    public static final String RECEIPT_REMOTE_BANK_LOGIN_FILE_KEY = "receipt_remote_bank_login";


    public static InterceptorResultInfo interceptor(IDataModel model, IFormView iFormView) {
        String bankLogin = (String) model.getValue("number");
        String bankVersion = (String) model.getDataEntity().get("group.number");
        String pushWay = (String) model.getDataEntity().get("receipt_achieve_way");
        ReceiptDownloadConnectMonitorUtils receiptDownloadConnectMonitorUtils = new ReceiptDownloadConnectMonitorUtils();
        // The record stores the receipt way as the enum's description, so it is mapped back to a
        // code; a way that matches neither branch below skips both, and the method returns success
        // without opening a page.
        String pushWayCode = ReceiptPushWayEnum.getEnumByDesc(pushWay).getCode();
        // Both branches add their own connection settings to these shared parameters before
        // handing them to the list page.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        customParams.put("bankVersionID", bankVersion);
        customParams.put("bankLoginID", bankLogin);
        if (Objects.equals(pushWayCode, ReceiptPushWayEnum.BANK_LOGIN.getCode())) {
            //从根路径查找
            try {
                //上下文
                EBContext ebContext = EBContext.builder().customID(RequestContext.get().getTenantId()).bankLoginID(bankLogin).bankVersionID(bankVersion).build();
                // The context built from tenant, bank login and bank version is set for the proxy
                // calls below and cleared in the finally block, so it is removed on every exit
                // from this branch, including the early validation returns.
                EBContext.setContext(ebContext);
                String ip = (String) model.getDataEntity().get("front_proxy_ip");
                String port = (String) model.getDataEntity().get("front_proxy_port");
                String path = (String) model.getDataEntity().get("front_proxy_path");
                // Checks run in the order IP, port, path, then port format, so the user sees only
                // the first problem.
                if (EBGStringUtils.isEmpty(ip)) {
                    String message = ResManager.loadKDString("前置机代理程序IP不能为空。", "JumpRemoteFilter_0", "ebg-receipt-formplugin");
                    return InterceptorResultInfo.fail(message);
                }
                if (EBGStringUtils.isEmpty(port)) {
                    String message = ResManager.loadKDString("电子回单文件服务端口不能为空。", "JumpRemoteFilter_1", "ebg-receipt-formplugin");
                    return InterceptorResultInfo.fail(message);
                }
                if (EBGStringUtils.isEmpty(path)) {
                    String message = ResManager.loadKDString("文件保存路径不能为空。", "JumpRemoteFilter_2", "ebg-receipt-formplugin");
                    return InterceptorResultInfo.fail(message);
                }
                //端口必须为整数
                if (!checkValueIsIntType(port)) {
                    String message = ResManager.loadKDString("电子回单文件服务端口必须为整数。", "JumpRemoteFilter_5", "ebg-receipt-formplugin");
                    return InterceptorResultInfo.fail(message);
                }
                //1.测试连接
                RequestContextUtils.setRunningParam("timeout", "5000");
                //测试通讯是否正常(这里的异常会被处理成固定提示)
                receiptDownloadConnectMonitorUtils.testFrontConnect(ip, port, null);
                // Once the reachability test passes (run with the "timeout" running parameter set
                // to "5000"), a listByPath request for the configured path checks that the proxy
                // supports file listing and that the path is usable.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "listByPath");
                jsonObject.put("path", path);
                jsonObject.put("fileType", "path");
                BankFrontProxyRequestImpl bankFrontProxyRequest = new BankFrontProxyRequestImpl();
                BankReceiptRequest request = BankReceiptRequest.builder().requestStr(jsonObject.toJSONString()).build();
                //返回001时，若为不支持的请求类型则提示用户更新前置机程序
                BankReceiptResponseEB receiptResponseEB = bankFrontProxyRequest.doBiz(request);
                String response = (String) receiptResponseEB.getData();
                ReceiptFileListResponseBody receiptFileListResponseBody = JSONObject.parseObject(response, ReceiptFileListResponseBody.class);
                // Code "001" marks a failed request; a message containing the configured
                // unknown-request-type text is reported as an outdated proxy version.
                if (Objects.equals(receiptFileListResponseBody.getCode(), "001")) {
                    String errorMsg = receiptFileListResponseBody.getMessage();
                    //如果返回001同时是不支持请求类型，那么需要弹框提示
                    if (errorMsg.contains(PropertiesConstantsUtils.getValue("UN_KNOW_REQUEST_TYPE"))) {
                        String message = ResManager.loadKDString("当前的前置机代理程序版本不是最新版本，无法查看银行原始回单文件，请更新最新版本的前置机代理程序", "JumpRemoteFilter_3", "ebg-receipt-formplugin");
                        return InterceptorResultInfo.fail(message);
                    }
                    //返回001的情况
                    errorMsg = errorMsg.replace(",", "，");
                    // Other "001" messages are shown as given, with ASCII commas turned into
                    // full-width ones and a closing "。" added when missing: "dir missing,check"
                    // becomes "dir missing，check。".
                    if (EBGStringUtils.isNotEmpty(errorMsg) && !errorMsg.endsWith("。")) {
                        errorMsg = errorMsg + "。";
                    }
                    return InterceptorResultInfo.fail(errorMsg);
                }
                // On success the list page receives the root path, the source form id and the
                // proxy address, so it can browse from that path.
                String rootPath = (String) model.getDataEntity().get("front_proxy_path");
                customParams.put("rootPath", rootPath);
                customParams.put("fromId", "receipt_bank_login");
                customParams.put("front_proxy_ip", ip);
                customParams.put("front_proxy_port", port);
                ShowPageUtil.showListPage(RECEIPT_REMOTE_BANK_LOGIN_FILE_KEY, customParams, iFormView, "aqap_bos_templatetree_3");
            } catch (Throwable e) {
                // Any throwable in this branch is logged and replaced by the fixed proxy-failure
                // message, including one from the reachability test, the proxy call or the parsing
                // of its reply; a null "001" message also ends up here.
                logger.monitorError("JumpRemoteFilter#interceptor#banklogin:" + e.getMessage(), e);
                String message = String.format(ResManager.loadKDString("前置机代理连接失败，请检查IP端口是否准确，网络连接是否通畅，代理程序电子回单文件服务是否正常运行。", "JumpRemoteFilter_4", "ebg-receipt-formplugin"), e.getMessage());
                return InterceptorResultInfo.fail(message);
            } finally {
                EBContext.destroy();
            }
        }
        if (Objects.equals(pushWayCode, ReceiptPushWayEnum.SFTP.getCode())) {
            // The password may be empty; only the IP, port and user are required.
            String ip = (String) model.getDataEntity().get("bank_ftp_ip");
            String port = (String) model.getDataEntity().get("bank_ftp_port");
            String user = (String) model.getDataEntity().get("ftp_user_name");
            String value = (String) model.getDataEntity().get("ftp_password");
            String path = (String) model.getDataEntity().get("ftp_path");
            if (EBGStringUtils.isEmpty(ip)) {
                String message = ResManager.loadKDString("银行SFTP服务器IP地址不能为空。", "JumpRemoteFilter_10", "ebg-receipt-formplugin");
                return InterceptorResultInfo.fail(message);
            }
            if (EBGStringUtils.isEmpty(port)) {
                String message = ResManager.loadKDString("银行SFTP端口不能为空。", "JumpRemoteFilter_11", "ebg-receipt-formplugin");
                return InterceptorResultInfo.fail(message);
            }
            //密码可以为空
            if (EBGStringUtils.isEmpty(user)) {
                String message = ResManager.loadKDString("登录SFTP服务器使用的用户名不能为空。", "JumpRemoteFilter_14", "ebg-receipt-formplugin");
                return InterceptorResultInfo.fail(message);
            }
            //端口必须为整数
            if (!checkValueIsIntType(port)) {
                String message = ResManager.loadKDString("银行SFTP端口必须为整数。", "JumpRemoteFilter_15", "ebg-receipt-formplugin");
                return InterceptorResultInfo.fail(message);
            }
            // If the field still shows the mask, the stored value comes from the page cache;
            // otherwise the typed value is encrypted with AESUtil.encrypt. Either way, the result
            // then passes through AESUtil.unencryptedDesEncrypt before it is used to connect.
            if (cipher.equals(value)) {
                value = iFormView.getPageCache().get(cacheKeyPre + "ftp_password");
            } else {
                //加密
                value = AESUtil.encrypt(value);
            }
            String certPath = (String) model.getDataEntity().get("ftp_cert_path");

            value = AESUtil.unencryptedDesEncrypt(value, null);
            String bankLoginId = bankLogin;
            String privateFilePath = certPath;
            // The private key copy lives at user.dir/receipt/<account id>/<bank
            // login>/private/<bank login>_private.ppk; for bank login B01 the file name is
            // B01_private.ppk.
            String fileName = bankLoginId + "_private.ppk";
            StringBuilder filePath = new StringBuilder();
            String storageRootPath = FileCommonUtils.checkPath(ConfigurationUtil.getString("user.dir"));
            filePath.append(storageRootPath).append(File.separator).append("receipt").append(File.separator).append(RequestContext.get().getAccountId()) ;
            filePath.append(File.separator).append(bankLoginId);
            filePath.append(File.separator).append("private");
            String filePathPre = filePath.toString();
            StringBuilder fullPrivateFilePathBuilder = new StringBuilder(filePathPre).append(File.separator).append(fileName);
            String fullPrivateFilePath = fullPrivateFilePathBuilder.toString();
            File decodeFile = FileCommonUtils.getFileByPath(fullPrivateFilePath);
            // Any copy left at that path is deleted first, whether or not a certificate path is
            // set now; the delete result is only logged.
            if(decodeFile.exists()){
                boolean isDelete = decodeFile.delete();
                logger.monitorInfo("file-{}-delete_result:{}",decodeFile.getPath(),isDelete);
            }
            // Only when a certificate path is filled in is certPath replaced by the path
            // PrivateCertUtils returns for this bank login and file name; otherwise the field
            // value, possibly empty, is passed on as it is.
            if(EBGStringUtils.isNotEmpty(privateFilePath)){
                try {
                    certPath = PrivateCertUtils.getPrivatePath("ftp_cert_path", bankLoginId, privateFilePath, fileName);
                } catch (Throwable e) {
                    logger.monitorError("JumpRemoteFilter#interceptor#sftp#getPrivatePath:" + e.getMessage(), e);
                    String message = String.format(ResManager.loadKDString("sftp连接失败，无法查看银行原始回单，请检查IP、端口、用户名,证书路径是否填写正确或者网络连接是否通畅,失败原因：%s", "JumpRemoteFilter_16", "ebg-receipt-formplugin"), e.getMessage());
                    return InterceptorResultInfo.fail(message);
                }
            }
            //1.测试连接
            try {
                //测试是否可以连接成功
                receiptDownloadConnectMonitorUtils.testSftpConnect(ip, Integer.parseInt(port), user, value, certPath);
            } catch (Throwable e) {
                // A failed connection test is reported as a credentials or network problem,
                // separate from the directory check that follows.
                logger.monitorError("JumpRemoteFilter#interceptor#sftp#connect:" + e.getMessage(), e);
                String message = String.format(ResManager.loadKDString("sftp连接失败，无法查看银行原始回单，请检查IP、端口、用户名和密码是否填写正确或者网络连接是否通畅,失败原因：%s。", "JumpRemoteFilter_12", "ebg-receipt-formplugin"), e.getMessage());
                return InterceptorResultInfo.fail(message);
            }
            ChannelSftp sftp = null;
            //2.连接并进入目录
            try {
                // A second connection is opened only to change into the directory; an empty path
                // falls back to "/", and a failing connect or cd is reported as a missing
                // directory.
                sftp = receiptDownloadConnectMonitorUtils.connect(ip, Integer.parseInt(port), user, value, certPath);
                if (EBGStringUtils.isEmpty(path)) {
                    path = "/";
                }
                sftp.cd(path);
            } catch (Throwable e) {
                logger.monitorError("JumpRemoteFilter#interceptor#sftp#connect#cd:" + e.getMessage(), e);
                String message = String.format(ResManager.loadKDString("银行SFTP文件保存子路径填写有误,该目录不存在。", "JumpRemoteFilter_13", "ebg-receipt-formplugin"), e.getMessage());
                return InterceptorResultInfo.fail(message);
            } finally {
                // The channel is closed on success and on failure alike; the list page gets the
                // settings, not this channel.
                SFTPUtils.getInstance().close(sftp);
            }
            // Same "/" default as for the cd above, so the list page starts in the directory just
            // checked.
            String rootPath = (String) model.getDataEntity().get("ftp_path");
            if (StringUtil.isNullOrEmpty(rootPath)) {
                rootPath = "/";
            }
            customParams.put("rootPath", rootPath);
            customParams.put("fromId", "receipt_bank_login");
            customParams.put("bank_ftp_ip", ip);
            customParams.put("bank_ftp_port", port);
            // The password passed here is the value prepared above, sent under the
            // ftp_cert_password key together with the certificate path worked out for the key
            // file.
            customParams.put("ftp_cert_password", value);
            customParams.put("ftp_cert_path", certPath);
            customParams.put("ftp_user_name", user);
            ShowPageUtil.showListPage(RECEIPT_REMOTE_SFTP_FILE_KEY, customParams, iFormView, "aqap_bos_templatetree_3");
        }
        return InterceptorResultInfo.success();
    }

    /**
     * Returns true only for a non-empty string that Integer.parseInt accepts: "22" and "-1" pass,
     * while "22.0", " 22" and "3000000000" (beyond int range) fail, and an empty string gives
     * false.
     */
    public static boolean checkValueIsIntType(String value) {
        if (EBGStringUtils.isNotEmpty(value)) {
            try {
                int valueInt = Integer.parseInt(value);
                logger.info("vaule:{}", valueInt);
            } catch (Exception e) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

}
