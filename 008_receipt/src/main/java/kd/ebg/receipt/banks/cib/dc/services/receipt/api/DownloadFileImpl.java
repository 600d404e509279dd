/*
 * Downloads one receipt zip file from the bank's file service over HTTP. pack sends no message
 * body. It reads fileId and fileName from the request parameters, takes the host and port from the
 * bank parameters, and stores a download URL on the request. recv reads the whole response and
 * writes it to the running parameters' savePath under newFileName, creating the directory when
 * needed. parse then switches response logging back on, which pack had switched off.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt.api;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.banks.cib.dc.services.receipt.util.CIBReceiptApiEntity;
import kd.ebg.receipt.business.receipt.atom.AbstractProxyReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.utils.FileCommonUtils;

public class DownloadFileImpl extends AbstractProxyReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DownloadFileImpl.class);

    public String pack(BankReceiptRequest bankReceiptRequest) {
        Map<String, Object> paramsMap = bankReceiptRequest.getParamsMap();
        String fileId = (String) paramsMap.get("fileId");
        String fileName = (String) paramsMap.get("fileName");
        //从银行参数中获取ip、端口
        String ip = RequestContextUtils.getBankParameterValue("ip");
        String receiptDownloadIp = RequestContextUtils.getBankParameterValue("receiptDownloadIp");
        String receiptDownloadPort = RequestContextUtils.getBankParameterValue("receiptDownloadPort");

        CIBReceiptApiEntity cibReceiptApiEntity = new CIBReceiptApiEntity();
        cibReceiptApiEntity.setFileId(fileId);
        cibReceiptApiEntity.setFileName(fileName);
        cibReceiptApiEntity.setFileIp(ip);
        cibReceiptApiEntity.setFilePort(receiptDownloadPort);
        //存在单独回单下载 获取下载地址
        if (EBGStringUtils.isNotEmpty(receiptDownloadIp)) {
            cibReceiptApiEntity.setFileIp(receiptDownloadIp);
        }
        String requestStr = JSONObject.toJSONString(cibReceiptApiEntity);
        // 防止大数据量日志
        EBContext.getContext().setRemoveWriteResponseLog(true);
        StringBuilder downloadUrl = new StringBuilder();
        downloadUrl.append("http://");
        downloadUrl.append(cibReceiptApiEntity.getFileIp());
        downloadUrl.append(":");
        downloadUrl.append(cibReceiptApiEntity.getFilePort());
        downloadUrl.append("/download?fileId=");
        downloadUrl.append(fileId);
        downloadUrl.append("&fileName=");
        downloadUrl.append(fileName);
        bankReceiptRequest.setReceiptDownloadURL(downloadUrl.toString());
        // The empty string is returned because the URL set above carries all request data.
        return "";
    }
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String rspStr) {
        // 防止大数据量日志
        EBContext.getContext().setRemoveWriteResponseLog(false);
        return BankReceiptResponseEB.success();
    }
    public String recv(InputStream inputStream) {
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        String savePath = runningParams.get("savePath");
        String fileName = runningParams.get("newFileName");
        try {
            // The whole body is buffered in memory before anything is written to disk.
            byte[] getData = readInputStream(inputStream);
            // The text form, in the platform default charset, is used only for logging and the
            // emptiness check; the file itself is written from the raw bytes.
            String string = new String(getData);
            if (string.length() < 1000) {
                logger.info("响应数据：{}", string);
            }
            // An empty body fails with a message naming the file.
            if (EBGStringUtils.isEmpty(string)) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件下载失败，原因：%1$s，%2$s。",
                        "DownloadFileImpl_1", "ebg-receipt-banks-cib-dc", new Object[0]), fileName,
                        ResManager.loadKDString("银行响应为空", "DownloadFileImpl_2", "ebg-receipt-banks-cib-dc", new Object[0])));
            }
            // 判断文件是否存在，不存再则需要创建
            File saveDir = FileCommonUtils.getFileByPath(savePath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            // 拼接文件的绝对路径
            File file = FileCommonUtils.getFileByPath(saveDir + File.separator + fileName);
            try (FileOutputStream fos = new FileOutputStream(file);) {
                fos.write(getData);
            }
            return "";
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
    }
    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the input stream itself is left
     * open for the caller.
     */
    private byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        //创建字节的ByteArrayOutputStream对象，这个字节数组输出流既可以不用关闭
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ByteArrayOutputStream bytestream = bos;) {
            while ((len = inputStream.read(buffer)) != -1) {
                bytestream.write(buffer, 0, len);
            }
            return bytestream.toByteArray();
        }
    }
    public String getDeveloper() {
        return "LW";
    }
    public String getBizCode() {
        return "";
    }
    public String getBizDesc() {
        return null;
    }
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setProtocol("HTTP");
    }
    public String setFileType() {
        // Downloaded files are treated as zip archives.
        return ".zip";
    }
}
