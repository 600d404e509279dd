/*
 * For tasks in the PROCESSING state, doBiz asks DetailImpl for the account's transactions on the
 * task's single date and collects their distinct business references. It turns each reference into
 * one download entry: a file name, a link and a match JSON, all built by the two static helpers.
 * match decides whether doBiz is called at all. doBiz then expects the request to carry an account
 * number and a non-null date, because formatting a null LocalDate throws a NullPointerException.
 */
package kd.ebg.receipt.banks.bochk.dc.service.receipt;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.bochk.dc.BochkDcMetaDataImpl;
import kd.ebg.receipt.banks.bochk.dc.service.detail.DetailImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

/**
 * PROCESSING stage: the account's activity of the task's date (AcctActivityREQ through DetailImpl)
 * gives one receipt per transaction reference. The file link is the reference, sent as the
 * RequestId of the file download; the file name is account_yyyyMMdd_reference.pdf.
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    public static final String FILE_SPLIT = "_";

    public static final String FILE_SUFFIX = ".pdf";

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request, or one without a task status, is not handled by this stage.
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        return status == TaskStatus.PROCESSING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // Gives the eight-digit year, month and day string used in both the file name and the
        // match JSON.
        String transDateStr = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        // The same date is passed as start and end, so only that one day is queried.
        List<DetailInfo> detailInfos = new DetailImpl().queryTransDetail(accNo, transDate, transDate);
        // One receipt per reference, in the bank's order.
        Set<String> refs = new LinkedHashSet<>(16);
        // References are trimmed before they go into the set, so " X" and "X" give a single
        // receipt. Transactions with an empty reference produce no receipt.
        for (DetailInfo detailInfo : detailInfos) {
            if (EBGStringUtils.isNotEmpty(detailInfo.getBizRefNo())) {
                refs.add(detailInfo.getBizRefNo().trim());
            }
        }
        List<DownloadListDetail> result = new ArrayList<>(refs.size());
        for (String ref : refs) {
            DownloadListDetail detail = new DownloadListDetail();
            detail.setFileName(getFileName(accNo, transDateStr, ref));
            // The link is the trimmed reference as the bank gave it; only the file name has its
            // characters replaced.
            detail.setFileLink(ref);
            detail.setReceiptJson(getReceiptJson(accNo, transDateStr, ref));
            result.add(detail);
        }
        // The transaction count and the receipt count differ when references repeat or are empty.
        logger.info("中银香港回单列表-账号：{}-日期：{}-交易数：{}-回单数：{}", accNo, transDateStr, detailInfos.size(), result.size());
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * account_yyyyMMdd_reference.pdf; characters of the reference other than letters, digits and
     * "-" become "-", so the name stays one plain file name.
     */
    public static String getFileName(String accNo, String transDateStr, String ref) {
        // For example, the reference "HK/01 A" becomes "HK-01-A", giving
        // accNo_yyyyMMdd_HK-01-A.pdf.
        return accNo + FILE_SPLIT + transDateStr + FILE_SPLIT + ref.replaceAll("[^A-Za-z0-9-]", "-") + FILE_SUFFIX;
    }

    /**
     * Match fields of the receipt, named as the match rule parts (see BochkDcMetaDataImpl).
     */
    public static String getReceiptJson(String accNo, String transDateStr, String ref) {
        // With true, fastjson keeps insertion order, so the text always lists accNo, transDate and
        // serialNo in that order.
        JSONObject json = new JSONObject(true);
        json.put("accNo", accNo);
        json.put("transDate", transDateStr);
        // serialNo holds the unreplaced reference, the same value as the file link.
        json.put("serialNo", ref);
        return json.toJSONString();
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // The suffix after the version id keeps this code distinct from the bank's other services.
        return BochkDcMetaDataImpl.VERSION_ID + "_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("中银香港直联版获取回单文件列表", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-bochk-dc", new Object[0]);
    }
}
