package kd.ebg.receipt.banks.zzb.dc.service.receipt.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.util.ReponsePars;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.util.RequestPack;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * Account transaction query B2EActTrsQry of one account and day, 50 rows a page, all pages. The
 * rows give the journal number (JnlNo) and amount that the receipt query asks by.
 */
public class ZzbBankDetailRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ZzbBankDetailRequestImpl.class);

    public static final String TRS_CODE = "B2EActTrsQry";

    /**
     * Rows a page, as RequestPack.detailtRequest asks for (PageCount).
     */
    public static final int PAGE_COUNT = 50;

    private int pageNo = 1;

    private boolean lastPage = true;

    /**
     * Every row of the day, in the bank's order; each map holds the row's fields by element name
     * (JnlNo, Amount, TransDate, DcFlag, ...).
     */
    public static List<Map<String, String>> queryDetailList(String accNo, LocalDate transDate) {
        List<Map<String, String>> result = new ArrayList<>(16);
        int pageNo = 1;
        while (true) {
            ZzbBankDetailRequestImpl detailRequest = new ZzbBankDetailRequestImpl();
            detailRequest.pageNo = pageNo;
            BankReceiptRequest request = BankReceiptRequest.builder()
                    .accNo(accNo)
                    .transDate(transDate)
                    .build();
            BankReceiptResponseEB responseEB = detailRequest.doBiz(request);
            @SuppressWarnings("unchecked")
            List<Map<String, String>> rows = (List<Map<String, String>>) responseEB.getData();
            if (rows != null) {
                result.addAll(rows);
            }
            if (detailRequest.lastPage) {
                break;
            }
            pageNo++;
        }
        logger.info("郑州银行交易明细查询-{}-{}-记录数：{}", accNo, transDate, result.size());
        return result;
    }

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String transDate = bankReceiptRequest.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        return RequestPack.detailtRequest(bankReceiptRequest.getAccNo(), transDate, String.valueOf(pageNo));
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        List<Map<String, String>> rows = new ArrayList<>(PAGE_COUNT);
        int totalNum = ReponsePars.detailParser(responseStr, rows);
        // A short page ends the query, and so does reaching the total the bank reports.
        lastPage = rows.size() < PAGE_COUNT || (totalNum >= 0 && pageNo * PAGE_COUNT >= totalNum);
        return BankReceiptResponseEB.success(rows);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(getUri(TRS_CODE));
    }

    /**
     * /eb2e/<trade>.do?userPassword=..&SIGDATA=0&_locale=zh_CN, the communication password taken
     * from the running parameter the fetch list stored.
     */
    public static String getUri(String trsCode) {
        return "/eb2e/" + trsCode + ".do?userPassword=" + encode(RequestContextUtils.getRunningParam("userPassword"))
                + "&SIGDATA=0&_locale=zh_CN";
    }

    public static String encode(String value) {
        if (EBGStringUtils.isEmpty(value)) {
            return "";
        }
        try {
            return URLEncoder.encode(value, ReponsePars.CHARSET);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return TRS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("郑州银行账户交易明细查询。", "ZzbBankDetailRequestImpl_0", "ebg-receipt-banks-zzb-dc", new Object[0]);
    }
}
