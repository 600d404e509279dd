package kd.ebg.receipt.banks.qdb.dc.service.api;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.qdb.dc.service.util.Packer;
import kd.ebg.receipt.banks.qdb.dc.service.util.Parser;
import kd.ebg.receipt.banks.qdb.dc.service.util.ReceiptInfo;
import kd.ebg.receipt.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.receipt.business.detail.atomic.IDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.DetailInfo;

import org.jdom2.Element;

/**
 * Transaction detail query (TransDetailQry) of one account and date range, PAGE_SIZE records a page.
 * Request body{AcctNo, Currency, BeginDate, EndDate (yyyyMMdd), PageNo, PageSize}; reply
 * body{TotalNum, TotalPage, PageNo, list/row*{transDate, receiptNo, orderFlowNo, SUBSEQ1, ecTran,
 * tellerID, oppositeAccNo, oppositeAccName, transferAmt, onloanFlag (D/C), balance, summary}}.
 * Each row with a receipt number becomes a DetailInfo whose receiptNo is that number and whose
 * reversed2 carries the other receipt fields (see ReceiptInfo).
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    public static final String TRANS_CODE = "TransDetailQry";

    private static final int PAGE_SIZE = 20;

    /**
     * All pages of the request's account and dates, asked from page 1 until the bank's last page.
     */
    public EBBankDetailResponse detail(BankDetailRequest request) {
        setCurrentPage("1");
        setLastPage(false);
        List<DetailInfo> details = new ArrayList<>(16);
        do {
            EBBankDetailResponse response = doBiz(request);
            if (response != null && response.getDetails() != null) {
                details.addAll(response.getDetails());
            }
        } while (!isLastPage());
        logger.info("青岛银行交易明细查询-账号：{}-明细数：{}", request.getAcnt().getAccNo(), details.size());
        return new EBBankDetailResponse(details);
    }

    @Override
    public boolean isSupportPage() {
        return true;
    }

    @Override
    public String pack(BankDetailRequest request) {
        BankAcnt acnt = request.getAcnt();
        DateTimeFormatter yyyyMMdd = DateTimeFormatter.ofPattern("yyyyMMdd");
        Element root = Packer.createRoot(TRANS_CODE);
        Element body = root.getChild("body");
        JDomUtils.addChild(body, "AcctNo", acnt.getAccNo());// 账号
        JDomUtils.addChild(body, "Currency", acnt.getCurrency());// 币种（银行币种代码）
        JDomUtils.addChild(body, "BeginDate", request.getStartDate().format(yyyyMMdd));// 起始日期
        JDomUtils.addChild(body, "EndDate", request.getEndDate().format(yyyyMMdd));// 结束日期
        JDomUtils.addChild(body, "PageNo", getCurrentPage());// 页码
        JDomUtils.addChild(body, "PageSize", String.valueOf(PAGE_SIZE));// 每页记录数
        return Packer.root2String(root);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        // Marked last first, so a reply that fails below never leaves the loop asking for more.
        setLastPage(true);
        Element body = Parser.parseBody(responseStr);
        int pageNo = parseInt(JDomUtils.getChildTextTrim(body, "PageNo"), 1);
        int totalPage = parseInt(JDomUtils.getChildTextTrim(body, "TotalPage"), 0);
        // Last page once the page just read reaches the bank's page count (0 pages: no records).
        setLastPage(pageNo >= totalPage);
        setCurrentPage(pageNo + 1);

        List<DetailInfo> details = new ArrayList<>(16);
        Element list = body.getChild("list");
        if (list == null) {
            return new EBBankDetailResponse(details);
        }
        for (Element row : list.getChildren("row")) {
            String receiptNo = JDomUtils.getChildTextTrim(row, "receiptNo");
            if (StringUtils.isEmpty(receiptNo)) {
                logger.info("青岛银行交易明细无回单编号，跳过：{}", JDomUtils.getChildTextTrim(row, "orderFlowNo"));
                continue;
            }
            DetailInfo detail = new DetailInfo();
            detail.setReceiptNo(receiptNo);
            detail.setReversed2(ReceiptInfo.joinDetailFields(JDomUtils.getChildTextTrim(row, "orderFlowNo"),
                    JDomUtils.getChildTextTrim(row, "SUBSEQ1"),
                    JDomUtils.getChildTextTrim(row, "ecTran"),
                    JDomUtils.getChildTextTrim(row, "tellerID"),
                    JDomUtils.getChildTextTrim(row, "oppositeAccNo"),
                    JDomUtils.getChildTextTrim(row, "transferAmt"),
                    JDomUtils.getChildTextTrim(row, "onloanFlag"),
                    JDomUtils.getChildTextTrim(row, "transDate")));
            details.add(detail);
        }
        return new EBBankDetailResponse(details);
    }

    private static int parseInt(String value, int defaultValue) {
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.error("青岛银行交易明细分页信息格式有误：" + value, e);
            return defaultValue;
        }
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        Packer.configFactory(connectionFactory);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return TRANS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "DetailImpl_0", "ebg-receipt-banks-qdb-dc");
    }
}
