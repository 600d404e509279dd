/*
 * Downloads one receipt file in pull mode: a CCIP03 message names the bank's file, send returns
 * the TX_INFO of the answer, and the Base64 FILE_CONTENT is decoded into a local file under the
 * name the caller built.
 */
package kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz;

import java.io.File;
import java.time.LocalDate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.CCBCCIPPacker;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.CCBCCIPRequestImpl;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.utils.FileCommonUtils;

import org.jdom2.Element;

/**
 * 回单文件下载：CCIP03 请求 TX_INFO{ACC_NO, FILE_NAME}（银行文件名），应答 TX_INFO{FILE_NAME,
 * FILE_CONTENT}（Base64）。
 */
public class ReceiptFileMessage {

    /**
     * Fetches the bank's file and writes it as savePath/newFileName; true when the file is there.
     */
    public static boolean downloadFile(String accNo, LocalDate transDate, String bankFileName, String savePath,
                                       String newFileName, String bankLoginId) {
        Element tx = CCBCCIPPacker.createTx(CCBCCIPPacker.TX_RECEIPT_FILE_DOWNLOAD, bankLoginId);
        // The request values go into the TX_INFO that createTx left empty.
        Element txInfo = CCBCCIPPacker.getTxInfo(tx);
        JDomUtils.addChild(txInfo, "ACC_NO", accNo);
        JDomUtils.addChild(txInfo, "FILE_NAME", bankFileName);
        // 防止大数据量日志
        EBContext.getContext().setRemoveWriteResponseLog(true);
        Element rsInfo;
        // Response logging is off only around this call, and the finally turns it back on even
        // when send throws, so later messages are logged again.
        try {
            rsInfo = CCBCCIPRequestImpl.send(accNo, transDate, tx);
        } finally {
            EBContext.getContext().setRemoveWriteResponseLog(false);
        }
        String content = rsInfo.getChildTextTrim("FILE_CONTENT");
        // Empty content throws rather than returning false, so the error names the bank's file.
        if (EBGStringUtils.isEmpty(content)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("建设银行回单文件内容为空：%s。",
                    "ReceiptFileMessage_0", "ebg-receipt-banks-ccb-ccip", new Object[0]), bankFileName));
        }
        String filePath = savePath + File.separator + newFileName;
        // True needs both a successful decode and an existing file at savePath/newFileName
        // afterwards.
        return FileCommonUtils.base64ToFile(content, filePath) && FileCommonUtils.getFileByPath(filePath).exists();
    }
}
