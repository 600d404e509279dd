package kd.ebg.receipt.business.receipt.query;

import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;

/**
 * A receipt query answered page by page. A page tag names a page; the caller starts with
 * getFirstPageTag, and after each answer (rspStr, the JSON the service returned) asks isLastPage
 * and, if not, getNextPageTag for the next request.
 */
public interface IReceiptPage {

    String getFirstPageTag();

    String getNextPageTag(String rspStr, String pageTag);

    boolean isLastPage(String rspStr, String pageTag);

    /**
     * Answers one page; the request's pageNum and pageSize select it.
     */
    ReceiptResponseEB doBiz(ReceiptRequest request);
}
