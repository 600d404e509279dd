package kd.ebg.receipt.business.receipt.query;

/**
 * A receipt query answered page by page: a page tag names a page, the first is asked for, and after
 * each answer the query tells whether it was the last page and, if not, the next tag.
 */
public interface IReceiptPage {
}
