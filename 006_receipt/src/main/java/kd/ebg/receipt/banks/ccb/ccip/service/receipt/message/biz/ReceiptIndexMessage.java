/*
 * Pull-mode listing for the old interface. getReceiptNodes collects one CCBReceiptNode per RECEIPT
 * across all pages of CCIP01, and getDownloadFileInfos sends those nodes back in CCIP02 batches to
 * learn the bank file name of each receipt. Every request is a fresh TX from createTx, sent
 * through CCBCCIPRequestImpl.send. A bank error on any page or batch therefore fails the whole
 * call, and nothing gathered before it is returned. Only the receipt number and amount are kept
 * from each index entry.
 */
package kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.CCBCCIPPacker;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.CCBCCIPParser;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.CCBCCIPRequestImpl;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.jdom2.Element;

/**
 * 回单索引（旧接口）：CCIP01 按账号和日期分页查询回单索引，CCIP02 按回单编号取银行准备好的回单文件名。
 * <ul>
 * <li>CCIP01 应答 TX_INFO{TOTAL_PAGE, PAGE, LIST/RECEIPT*{RECEIPT_NO, TRAN_DATE, AMOUNT, DC_FLAG, OPP_ACC_NO}}，
 * 页码从 1 起，取到 TOTAL_PAGE 页为止；</li>
 * <li>CCIP02 每次最多 {@link #FILE_INFO_BATCH_SIZE} 个回单编号，应答 TX_INFO{LIST/FILE*{RECEIPT_NO, FILE_NAME}}。</li>
 * </ul>
 */
public class ReceiptIndexMessage {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptIndexMessage.class);

    /**
     * Also the batch size of the new interface's CCIP12 requests.
     */
    public static final int FILE_INFO_BATCH_SIZE = 20;

    /**
     * Pages run from 1 until page reaches TOTAL_PAGE. A missing or unreadable TOTAL_PAGE counts as
     * one page, so only one request is sent, and a TOTAL_PAGE of 0 also stops after page 1. With
     * two receipts a page and three receipts, TOTAL_PAGE is 2 and two requests are sent.
     */
    public static List<CCBReceiptNode> getReceiptNodes(String accNo, LocalDate startDate, LocalDate endDate, String bankLoginId) {
        List<CCBReceiptNode> nodes = new ArrayList<>(16);
        int page = 1;
        while (true) {
            Element tx = CCBCCIPPacker.createTx(CCBCCIPPacker.TX_RECEIPT_INDEX, bankLoginId);
            Element txInfo = CCBCCIPPacker.getTxInfo(tx);
            JDomUtils.addChild(txInfo, "ACC_NO", accNo);
            JDomUtils.addChild(txInfo, "START_DATE", startDate.format(DateTimeFormatter.BASIC_ISO_DATE));
            JDomUtils.addChild(txInfo, "END_DATE", endDate.format(DateTimeFormatter.BASIC_ISO_DATE));
            JDomUtils.addChild(txInfo, "PAGE", String.valueOf(page));
            // The start date goes along as the request's transaction date.
            Element rsInfo = CCBCCIPRequestImpl.send(accNo, startDate, tx);
            Element list = rsInfo.getChild("LIST");
            // A page without LIST adds nothing, but paging still follows TOTAL_PAGE.
            if (list != null) {
                for (Element receipt : list.getChildren("RECEIPT")) {
                    CCBReceiptNode node = new CCBReceiptNode();
                    node.setAccNo(accNo);
                    node.setReceiptNo(receipt.getChildTextTrim("RECEIPT_NO"));
                    node.setAmount(receipt.getChildTextTrim("AMOUNT"));
                    nodes.add(node);
                }
            }
            int totalPage = CCBCCIPParser.getTotalPage(rsInfo);
            logger.info("建设银行现金直联版-回单索引-账号：{}-第{}页/共{}页-累计{}条", accNo, page, totalPage, nodes.size());
            if (page >= totalPage) {
                break;
            }
            page++;
        }
        return nodes;
    }

    /**
     * One file entry per file the bank names; an index entry the bank has no file for is left out.
     */
    public static List<FileInfoNode> getDownloadFileInfos(List<CCBReceiptNode> nodes, String bankLoginId) {
        List<FileInfoNode> fileInfos = new ArrayList<>(nodes.size());
        // Batches hold at most 20 nodes: 45 nodes give requests for 0-19, 20-39 and 40-44. An
        // empty list sends nothing and returns an empty list.
        for (int from = 0; from < nodes.size(); from += FILE_INFO_BATCH_SIZE) {
            List<CCBReceiptNode> batch = nodes.subList(from, Math.min(nodes.size(), from + FILE_INFO_BATCH_SIZE));
            // The first node's account is used for the whole batch, so all nodes are expected to
            // share one account.
            String accNo = batch.get(0).getAccNo();
            Element tx = CCBCCIPPacker.createTx(CCBCCIPPacker.TX_RECEIPT_FILE_INFO, bankLoginId);
            Element txInfo = CCBCCIPPacker.getTxInfo(tx);
            JDomUtils.addChild(txInfo, "ACC_NO", accNo);
            Element list = JDomUtils.addChild(txInfo, "LIST");
            for (CCBReceiptNode node : batch) {
                Element receipt = JDomUtils.addChild(list, "RECEIPT");
                JDomUtils.addChild(receipt, "RECEIPT_NO", node.getReceiptNo());
            }
            // No date goes with this request.
            Element rsInfo = CCBCCIPRequestImpl.send(accNo, null, tx);
            Element rsList = rsInfo.getChild("LIST");
            // A batch whose answer has no LIST adds no entries.
            if (rsList == null) {
                continue;
            }
            for (Element file : rsList.getChildren("FILE")) {
                String receiptNo = file.getChildTextTrim("RECEIPT_NO");
                String fileName = file.getChildTextTrim("FILE_NAME");
                // A FILE goes to the first node with its receipt number. A FILE without a receipt
                // number, or with one that is not in the batch, is dropped, and repeated receipt
                // numbers in a batch all resolve to the first such node.
                for (CCBReceiptNode node : batch) {
                    if (receiptNo != null && receiptNo.equals(node.getReceiptNo())) {
                        fileInfos.add(FileInfoNode.of(node, fileName));
                        break;
                    }
                }
            }
        }
        return fileInfos;
    }
}
