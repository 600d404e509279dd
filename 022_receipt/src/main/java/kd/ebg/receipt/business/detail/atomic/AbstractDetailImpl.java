package kd.ebg.receipt.business.detail.atomic;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.business.receipt.atom.AbstractBankExchangeImpl;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.DetailInfo;

/**
 * Base of the bank plug-ins' transaction detail queries over the XML bank framework: pack, send
 * over the bank login's connection, receive, parse. A paging bank (isSupportPage) reads the page to
 * ask for with getCurrentPage in pack and moves it on, or sets the last-page flag, in parse;
 * queryTransDetail then asks page after page (the paging of AbstractBankXmlImpl).
 */
public abstract class AbstractDetailImpl extends AbstractBankExchangeImpl<BankDetailRequest, EBBankDetailResponse> implements IDetail {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractDetailImpl.class);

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
        } while (isSupportPage() && !isLastPage());
        logger.info("交易明细查询-账号：{}-{}至{}-页数：{}-明细数：{}", accNo, startDate, endDate, pages, details.size());
        return details;
    }
}
