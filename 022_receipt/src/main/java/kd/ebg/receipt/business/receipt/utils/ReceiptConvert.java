/*
 * Maps a client QueryReceiptRequest to the bank-side ReceiptRequest, and maps the bank's
 * ReceiptResponseEB back to a QueryReceiptResponse. On the way in, it also resolves the tenant's
 * BankAcnt and stores it in the thread's EBContext when that slot is empty, so later code on the
 * thread can read it. On the way out, both branches answer only through extData, as a serialized
 * Result.
 */
package kd.ebg.receipt.business.receipt.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.entity.base.EBHeader;
import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.business.receipt.query.ReceiptResult;
import kd.ebg.receipt.business.receipt.query.ReceiptResultPage;
import kd.ebg.receipt.business.receipt.query.Result;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptResponse;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * Converts between the receipt service's client messages and the bank-side receipt query.
 */
public class ReceiptConvert {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptConvert.class);

    /**
     * Client query to bank query: account and types from the header, dates (yyyyMMdd) from the body,
     * bank version from the current context (else the header), and for paged queries pageNum /
     * pageSize from the request's extData JSON. The account's data is taken from the tenant's
     * account when known, and put into the context when it holds none yet.
     */
    public static ReceiptRequest convert(QueryReceiptRequest request) {
        EBHeader header = request.getHeader();
        EBContext context = EBContext.getContext();
        ReceiptRequest receiptRequest = new ReceiptRequest();
        // A missing header leaves accNo null. In that case no account lookup happens, and a bare
        // BankAcnt with a null number is used.
        String accNo = header == null ? null : header.getAccNo();
        receiptRequest.setAccNo(accNo);
        if (request.getBody() != null) {
            receiptRequest.setStartDate(parseDate(request.getBody().getStartDate()));
            receiptRequest.setEndDate(parseDate(request.getBody().getEndDate()));
        }

        // The header's custom id wins. The context's custom id is used only when the header gives
        // none.
        String customId = header == null ? null : header.getCustomId();
        if (EBGStringUtils.isEmpty(customId) && context != null) {
            customId = context.getCustomID();
        }
        BankAcnt bankAcnt = null;
        // The lookup needs both the account and the tenant. If either is missing, or nothing is
        // found, a BankAcnt holding only the account number is used.
        if (EBGStringUtils.isNotEmpty(accNo) && EBGStringUtils.isNotEmpty(customId)) {
            bankAcnt = BankAcntService.getInstance().selectByCustomIDAndAccNo(accNo, customId);
        }
        if (bankAcnt == null) {
            bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(accNo);
        }
        // An account already in the context is kept, and this one only fills an empty slot. The
        // request itself always carries the account resolved here.
        if (context != null && context.getBankAcnt() == null) {
            context.setBankAcnt(bankAcnt);
        }

        BankHeader bankHeader = new BankHeader();
        bankHeader.setAcnt(bankAcnt);
        if (header != null) {
            bankHeader.setBizType(header.getBizType());
            bankHeader.setSubBizType(header.getSubBizType());
        }
        // Unlike the custom id, the bank version prefers the context over the header.
        String bankVersionId = context == null ? null : context.getBankVersionID();
        if (EBGStringUtils.isEmpty(bankVersionId) && header != null) {
            bankVersionId = header.getBankVersionID();
        }
        bankHeader.setBankVersionID(bankVersionId);
        receiptRequest.setHeader(bankHeader);

        String extData = request.getExtData();
        // Only text that starts with an opening brace after trimming is tried as JSON. Any other
        // extData is ignored.
        if (EBGStringUtils.isNotEmpty(extData) && extData.trim().startsWith("{")) {
            try {
                JSONObject ext = JSON.parseObject(extData);
                // Each key is applied only when present, so an absent key keeps the request's
                // default. getIntValue turns a numeric text such as "2" into 2.
                if (ext.containsKey("pageNum")) {
                    receiptRequest.setPageNum(ext.getIntValue("pageNum"));
                }
                if (ext.containsKey("pageSize")) {
                    receiptRequest.setPageSize(ext.getIntValue("pageSize"));
                }
            } catch (RuntimeException e) {
                // A parse failure or a non-numeric page value is only logged. The request then
                // goes on unpaged, or with whatever was set before the failure.
                logger.info("回单查询-扩展参数不是分页参数：{}", extData);
            }
        }
        return receiptRequest;
    }

    /**
     * Bank answer to client answer: a Result JSON in extData, code "success" with the receipts
     * (ReceiptResultPage for paged answers, ReceiptResult otherwise), or code "fail" when the bank
     * gave no answer.
     */
    public static QueryReceiptResponse convert(ReceiptResponseEB response) {
        QueryReceiptResponse queryReceiptResponse = new QueryReceiptResponse();
        // A null bank answer still produces a response, and the client sees code "fail" in
        // extData.
        if (response == null) {
            Result<ReceiptResult> result = Result.fail(ResManager.loadKDString("银行未返回回单查询结果。",
                    "ReceiptConvert_0", "ebg-receipt-business"));
            queryReceiptResponse.setExtData(JSON.toJSONString(result));
            return queryReceiptResponse;
        }
        ReceiptResult receiptResult;
        // A page number above zero marks a paged answer. A value of 0 or less yields a plain
        // ReceiptResult with no paging fields.
        if (response.getPageNum() > 0) {
            ReceiptResultPage page = new ReceiptResultPage();
            page.setPageNum(response.getPageNum());
            page.setPageSize(response.getPageSize());
            page.setLastPage(response.isLastPage());
            receiptResult = page;
        } else {
            receiptResult = new ReceiptResult();
        }
        receiptResult.setCompleteFlas(response.getCompleteFlag());
        receiptResult.setFileFlag(response.getFileFlag());
        receiptResult.setTotalCount(response.getTotalCount());
        receiptResult.setTcpUrl(response.getTcpUrl());
        receiptResult.setFileServerUrl(response.getFileServerUrl());
        receiptResult.setUserName(response.getUserName());
        receiptResult.setReceiptInfos(response.getReceiptInfos());
        queryReceiptResponse.setExtData(JSON.toJSONString(Result.success(receiptResult)));
        return queryReceiptResponse;
    }

    private static LocalDate parseDate(String date) {
        if (EBGStringUtils.isEmpty(date)) {
            return null;
        }
        // The text must be eight digits in yyyyMMdd form. Anything else throws
        // DateTimeParseException out of convert.
        return LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE);
    }
}
