package kd.ebg.receipt.business.detail.atomic;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractBankXmlImpl;
import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.DetailInfo;

/**
 * Base of the bank plug-ins' transaction detail queries over the XML bank framework: pack, send
 * over the bank login's connection, receive, parse. A paging bank (isSupportPage) reads the page to
 * ask for with getCurrentPage in pack and moves it on, or sets the last-page flag, in parse;
 * queryTransDetail then asks page after page (the paging of AbstractBankXmlImpl).
 */
public abstract class AbstractDetailImpl extends AbstractBankXmlImpl implements IDetail {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractDetailImpl.class);

    /**
     * Upper bound of pages one query asks for, against a bank that never reports its last page.
     */
    private static final int MAX_PAGES = 1000;

    public abstract String pack(BankDetailRequest request);

    public abstract EBBankDetailResponse parse(BankDetailRequest request, String responseStr);

    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest request) {
        // 交易限流，两次调用需间隔指定时间
        if (canDoIt()) {
            try {
                EBContext.getContext().setProcessFlag(PROCESS_PACK);
                String requestStr = pack(request);
                Preconditions.checkNotNull(requestStr,
                        ResManager.loadKDString("打包后待发送的数据不能为空。", "AbstractDetailImpl_0", "ebg-receipt-business", new Object[0]));
                EBContext.getContext().setProcessFlag(PROCESS_CONNECTION);
                ConnectionFactory factory = getConnectionFactory();
                IConnection connection = getConnection(factory);
                openConnection(connection);
                EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
                try (OutputStream outputStream = getOutputStream(connection)) {
                    if (EBGStringUtils.isNotEmpty(requestStr)) {
                        send(outputStream, requestStr);
                    }
                    try (InputStream inputStream = getInputStream(connection)) {
                        String responseStr = recv(inputStream);
                        closeInputStreamQuietly(inputStream);
                        closeOutputStreamQuietly(outputStream);
                        EBContext.getContext().setProcessFlag(PROCESS_PARSE);
                        return parse(request, responseStr);
                    }
                }
            } catch (Exception e) {
                EBContext.getContext().setExceptionMsg(e);
                logger.error("银行前置机接口请求过程中出现异常:", e);
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("银行前置机接口请求过程中出现异常:%s。", "AbstractDetailImpl_1", "ebg-receipt-business", new Object[0]), e.getMessage()), e);
            }
        }
        throw EBExceiptionUtil.serviceException(
                String.format(ResManager.loadKDString("银行前置机接口请求限流，两次调用的时间间隔(单位：毫秒):%s。", "AbstractDetailImpl_2", "ebg-receipt-business", new Object[0]), getInterval()));
    }

    @Override
    public boolean match(BankDetailRequest request) {
        return true;
    }

    /**
     * Whether the bank answers detail queries page by page.
     */
    public boolean isSupportPage() {
        return false;
    }

    /**
     * All transaction details of the account between the dates, both inclusive. The account's data
     * (currency ...) is taken from the tenant's account when known. A paging bank is asked page by
     * page from page "1" until it reports the last page or returns an empty page.
     */
    public List<DetailInfo> queryTransDetail(String accNo, LocalDate startDate, LocalDate endDate) {
        BankAcnt bankAcnt = null;
        EBContext context = EBContext.getContext();
        if (context != null && EBGStringUtils.isNotEmpty(context.getCustomID())) {
            bankAcnt = BankAcntService.getInstance().selectByCustomIDAndAccNo(accNo, context.getCustomID());
        }
        if (bankAcnt == null) {
            bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(accNo);
        }
        BankHeader bankHeader = new BankHeader();
        bankHeader.setAcnt(bankAcnt);
        BankDetailRequest request = new BankDetailRequest();
        request.setHeader(bankHeader);
        request.setStartDate(startDate);
        request.setEndDate(endDate);

        List<DetailInfo> details = new ArrayList<>(16);
        setCurrentPage("1");
        setLastPage(false);
        int pages = 0;
        do {
            EBBankDetailResponse response = doBiz(request);
            pages++;
            List<DetailInfo> pageDetails = Objects.isNull(response) ? null : response.getDetails();
            if (pageDetails == null || pageDetails.isEmpty()) {
                break;
            }
            details.addAll(pageDetails);
        } while (isSupportPage() && !isLastPage() && pages < MAX_PAGES);
        logger.info("交易明细查询-账号：{}-{}至{}-页数：{}-明细数：{}", accNo, startDate, endDate, pages, details.size());
        return details;
    }
}
