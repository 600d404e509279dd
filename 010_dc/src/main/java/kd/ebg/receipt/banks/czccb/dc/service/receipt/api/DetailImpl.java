package kd.ebg.receipt.banks.czccb.dc.service.receipt.api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.receipt.banks.czccb.dc.constant.CzccbDcConstants;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.util.Packer;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.util.RequestPacker;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.util.ResponseParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.model.DetailInfo;

import org.jdom2.Element;

/**
 * Transaction list query (CBE010102) of one account and day, page by page. Each row gives what the
 * receipt query needs: the debit/credit flag, amount, sequence number and transfer serial number.
 * One page is one exchange of {@link PageQuery}; queryReceiptList is static, as the fetch list
 * calls it, so the exchange lives in that nested class.
 */
public class DetailImpl {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Every row of the day. DetailInfo carries reversed1 = debit/credit flag (D or C), explanation
     * = amount, reversed2 = sequence number and receiptNo = transfer serial number.
     */
    public static List<DetailInfo> queryReceiptList(String accNo, LocalDate transDate) {
        List<DetailInfo> result = new ArrayList<>(16);
        int pageNo = 1;
        while (true) {
            PageQuery pageQuery = new PageQuery(pageNo);
            BankReceiptRequest request = BankReceiptRequest.builder()
                    .accNo(accNo)
                    .transDate(transDate)
                    .build();
            BankReceiptResponseEB responseEB = pageQuery.doBiz(request);
            @SuppressWarnings("unchecked")
            List<DetailInfo> page = (List<DetailInfo>) responseEB.getData();
            if (page != null) {
                result.addAll(page);
            }
            if (pageQuery.lastPage) {
                break;
            }
            pageNo++;
        }
        logger.info("沧州银行交易明细查询-{}-{}-记录数：{}", accNo, transDate, result.size());
        return result;
    }

    /**
     * One page of the CBE010102 query.
     */
    static class PageQuery extends AbstractBankReceiptImpl implements IBankReceipt {

        private final int pageNo;

        private boolean lastPage = true;

        PageQuery(int pageNo) {
            this.pageNo = pageNo;
        }

        @Override
        public String pack(BankReceiptRequest bankReceiptRequest) {
            String body = RequestPacker.detailPackerBody(bankReceiptRequest.getAccNo(), bankReceiptRequest.getTransDate(), pageNo);
            String header = RequestPacker.createHeadMessage(getBizCode());
            String signData = SignService.getSignData(header + body, "UTF-8");
            String reqMsg = header + body + signData;
            return Packer.getLength(reqMsg) + reqMsg;
        }

        @Override
        public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
            Element root = ResponseParser.parseResponse(responseStr);
            Element body = root.getChild("body");
            List<DetailInfo> detailInfos = new ArrayList<>(16);
            lastPage = true;
            if (body == null) {
                return BankReceiptResponseEB.success(detailInfos);
            }
            Element list = body.getChild("List");
            List<Element> rows = list == null ? new ArrayList<Element>(0) : list.getChildren("Row");
            for (Element row : rows) {
                String transferFlowNo = row.getChildTextTrim("TransferFlowNo");
                if (EBGStringUtils.isEmpty(transferFlowNo)) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("沧州银行交易明细缺少转账流水号。",
                            "DetailImpl_0", "ebg-receipt-banks-czccb-dc"));
                }
                String loanFlag = row.getChildTextTrim("LoanFlag");
                DetailInfo info = new DetailInfo();
                info.setReversed1(loanFlag == null ? "" : loanFlag);
                info.setExplanation(row.getChildTextTrim("Amount"));
                info.setReversed2(row.getChildTextTrim("SeqNo"));
                info.setReceiptNo(transferFlowNo);
                detailInfos.add(info);
            }
            lastPage = isLastPage(body.getChildTextTrim("TotalNum"), rows.size());
            return BankReceiptResponseEB.success(detailInfos);
        }

        /**
         * The last page is one with fewer rows than a full page, or one that reaches TotalNum. A
         * missing or unreadable TotalNum ends the paging.
         */
        private boolean isLastPage(String totalNum, int rowCount) {
            if (rowCount < RequestPacker.PAGE_SIZE) {
                return true;
            }
            if (EBGStringUtils.isEmpty(totalNum)) {
                return true;
            }
            try {
                return pageNo * RequestPacker.PAGE_SIZE >= Integer.parseInt(totalNum);
            } catch (NumberFormatException e) {
                return true;
            }
        }

        @Override
        public String getDeveloper() {
            return null;
        }

        @Override
        public String getBizCode() {
            return CzccbDcConstants.CBE010102;
        }

        @Override
        public String getBizDesc() {
            return ResManager.loadKDString("沧州银行交易明细查询。", "DetailImpl_1", "ebg-receipt-banks-czccb-dc");
        }
    }
}
