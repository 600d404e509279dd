/*
 * Pull-mode listing for the new interface, in the same two steps as ReceiptIndexMessage but with
 * other message fields. getReceiptNodesByNewApi pages through CCIP11 and keeps the log number,
 * trade detail ID, debit/credit code and amount of each DETAIL. getDownloadFileInfosByNewApi sends
 * those nodes in CCIP12 batches to learn the bank file names. The kept fields are what
 * createFileNameByNewApi later joins into a six-part name. Each request is a new TX sent through
 * CCBCCIPRequestImpl.send, so a bank error on any page or batch fails the whole call.
 */
package kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz.newApi;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.CCBCCIPPacker;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.CCBCCIPParser;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.CCBCCIPRequestImpl;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz.CCBReceiptNode;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz.FileInfoNode;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz.ReceiptIndexMessage;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.jdom2.Element;

/**
 * 回单索引（新接口）：CCIP11 按账号和日期分页查询交易明细索引，CCIP12 按日志号和交易明细ID取回单文件名。
 * <ul>
 * <li>CCIP11 请求 TX_INFO{CST_ACCNO, ST_DT, ED_DT, PAGE}，应答 TX_INFO{TOTAL_PAGE, PAGE,
 * LIST/DETAIL*{LOG_NO, TRADE_DETAIL_ID, DBT_CR_DRC_CD, AMOUNT, OPP_ACC_NO, TRAN_DATE}}；</li>
 * <li>CCIP12 请求 TX_INFO{CST_ID, CST_ACCNO, LIST/DETAIL*{LOG_NO, TRADE_DETAIL_ID}}，应答
 * TX_INFO{LIST/FILE*{LOG_NO, TRADE_DETAIL_ID, FILE_NAME}}。</li>
 * </ul>
 */
public class ReceiptIndexMessageByNewApi {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptIndexMessageByNewApi.class);

    /**
     * Paging ends when page reaches TOTAL_PAGE, which counts as 1 when missing or unreadable; e.g.
     * TOTAL_PAGE 3 gives requests for pages 1, 2 and 3. The start date goes along as the request's
     * transaction date.
     */
    public static List<CCBReceiptNode> getReceiptNodesByNewApi(String accNo, LocalDate startDate, LocalDate endDate, String bankLoginId) {
        List<CCBReceiptNode> nodes = new ArrayList<>(16);
        int page = 1;
        while (true) {
            Element tx = CCBCCIPPacker.createTx(CCBCCIPPacker.TX_RECEIPT_INDEX_NEW, bankLoginId);
            Element txInfo = CCBCCIPPacker.getTxInfo(tx);
            JDomUtils.addChild(txInfo, "CST_ACCNO", accNo);
            JDomUtils.addChild(txInfo, "ST_DT", startDate.format(DateTimeFormatter.BASIC_ISO_DATE));
            JDomUtils.addChild(txInfo, "ED_DT", endDate.format(DateTimeFormatter.BASIC_ISO_DATE));
            JDomUtils.addChild(txInfo, "PAGE", String.valueOf(page));
            Element rsInfo = CCBCCIPRequestImpl.send(accNo, startDate, tx);
            Element list = rsInfo.getChild("LIST");
            // A page without LIST adds nothing, and paging still follows TOTAL_PAGE.
            if (list != null) {
                for (Element detail : list.getChildren("DETAIL")) {
                    CCBReceiptNode node = new CCBReceiptNode();
                    node.setAccNo(accNo);
                    node.setLogNo(detail.getChildTextTrim("LOG_NO"));
                    node.setTradeDetailId(detail.getChildTextTrim("TRADE_DETAIL_ID"));
                    // DBT_CR_DRC_CD becomes the last part of the file name, where the parser reads
                    // it as the debit/credit flag.
                    node.setDbtCrDrcCd(detail.getChildTextTrim("DBT_CR_DRC_CD"));
                    node.setAmount(detail.getChildTextTrim("AMOUNT"));
                    nodes.add(node);
                }
            }
            int totalPage = CCBCCIPParser.getTotalPage(rsInfo);
            logger.info("建设银行现金直联版-新版回单索引-账号：{}-第{}页/共{}页-累计{}条", accNo, page, totalPage, nodes.size());
            if (page >= totalPage) {
                break;
            }
            page++;
        }
        return nodes;
    }

    /**
     * Batches reuse ReceiptIndexMessage's size of 20, and each batch is sent under its first
     * node's account. cstId is sent as CST_ID, or as an empty element when null. Nodes the bank
     * names no file for are left out, and a batch whose answer has no LIST adds nothing. An empty
     * node list sends no request.
     */
    public static List<FileInfoNode> getDownloadFileInfosByNewApi(List<CCBReceiptNode> nodes, String bankLoginId, String cstId) {
        List<FileInfoNode> fileInfos = new ArrayList<>(nodes.size());
        for (int from = 0; from < nodes.size(); from += ReceiptIndexMessage.FILE_INFO_BATCH_SIZE) {
            List<CCBReceiptNode> batch = nodes.subList(from, Math.min(nodes.size(), from + ReceiptIndexMessage.FILE_INFO_BATCH_SIZE));
            String accNo = batch.get(0).getAccNo();
            Element tx = CCBCCIPPacker.createTx(CCBCCIPPacker.TX_RECEIPT_FILE_INFO_NEW, bankLoginId);
            Element txInfo = CCBCCIPPacker.getTxInfo(tx);
            JDomUtils.addChild(txInfo, "CST_ID", cstId == null ? "" : cstId);
            JDomUtils.addChild(txInfo, "CST_ACCNO", accNo);
            Element list = JDomUtils.addChild(txInfo, "LIST");
            for (CCBReceiptNode node : batch) {
                Element detail = JDomUtils.addChild(list, "DETAIL");
                JDomUtils.addChild(detail, "LOG_NO", node.getLogNo());
                JDomUtils.addChild(detail, "TRADE_DETAIL_ID", node.getTradeDetailId());
            }
            // No date goes with this request.
            Element rsInfo = CCBCCIPRequestImpl.send(accNo, null, tx);
            Element rsList = rsInfo.getChild("LIST");
            if (rsList == null) {
                continue;
            }
            for (Element file : rsList.getChildren("FILE")) {
                String logNo = file.getChildTextTrim("LOG_NO");
                String tradeDetailId = file.getChildTextTrim("TRADE_DETAIL_ID");
                for (CCBReceiptNode node : batch) {
                    // A FILE is matched on both log number and trade detail ID through
                    // Objects.equals, so a FILE missing both values matches a node missing both.
                    // Only the first matching node is taken.
                    if (Objects.equals(logNo, node.getLogNo()) && Objects.equals(tradeDetailId, node.getTradeDetailId())) {
                        fileInfos.add(FileInfoNode.of(node, file.getChildTextTrim("FILE_NAME")));
                        break;
                    }
                }
            }
        }
        return fileInfos;
    }
}
