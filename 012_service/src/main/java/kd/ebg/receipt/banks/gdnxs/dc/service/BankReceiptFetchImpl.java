/*
 * Builds the download list for a task in the processing state. doBiz first queries that single
 * day's transactions through DetailImpl and builds a target receipt file name for each
 * transaction. If a row with that name is already uploaded or matched, it is reused with refreshed
 * receipt JSON. Otherwise BankFileFetchImpl is asked for the bank's file reference, which becomes
 * the file link of a new row. Transactions whose fetch throws are left out of the returned list.
 */
package kd.ebg.receipt.banks.gdnxs.dc.service;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.gdnxs.dc.service.api.BankFileFetchImpl;
import kd.ebg.receipt.banks.gdnxs.dc.service.api.DetailImpl;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptFetchImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchImpl.class);
    /**
     * Separator between the parts of the generated target file name.
     */
    private static final String SPLIT = "_";

    public DownloadListDetailService downloadListDetailService;


    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EActTrsdownloadFile";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) return false;
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.PROCESSING.getId()) {//处理时进
            return false;
        }

        return true;
    }

    public boolean isBreak() {
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // Looked up from Spring on every call, not injected.
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        //先获取流水文件
        DetailImpl impl = new DetailImpl();
        // The transaction date is passed as both start and end, so exactly one day is queried.
        List<DetailInfo> detailInfos = impl.queryTransDetail(request.getAccNo(), request.getTransDate(), request.getTransDate());
        List<DownloadListDetail> result = new ArrayList<>(16);
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(request.getTaskId());
        Map<String, DownloadListDetail> existDownloadMap = Maps.newHashMapWithExpectedSize(1);
        for (DownloadListDetail downloadListDetail : downloadListDetails) {
            // Keyed by target file name, so a later qualifying row with the same name replaces an
            // earlier one.
            if (downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId() || downloadListDetail.getMatchFlag() == MatchStatusEnum.SUCCESS.getId()) {
                existDownloadMap.put(downloadListDetail.getFileName(), downloadListDetail);
            }
        }
        BankFileFetchImpl fetch = new BankFileFetchImpl();
        BankReceiptRequest tempRequst = new BankReceiptRequest();
        for (DetailInfo info : detailInfos) {
            StringBuilder temp = new StringBuilder();
            // Holds the host journal number that DetailImpl stores in reversed1.
            String serialNo = info.getReversed1();
            StringBuilder newFileName = new StringBuilder();
            // The name is account, counterparty account, date, amount and serial number joined by
            // "_", with one more "_" before ".pdf". For example, "A", "B", date D, "10.00" and "S"
            // give "A_B_D_10.00_S_.pdf". A null part is appended as the text "null".
            newFileName.append(request.getAccNo())
                    .append(SPLIT).append(info.getOppAccNo())
                    .append(SPLIT).append(LocalDateUtil.formatDate(request.getTransDate()))
                    .append(SPLIT).append(info.getReversed2())
                    .append(SPLIT).append(serialNo)
                    .append(SPLIT).append(".pdf");
            // The name requested from the bank follows a separate pattern,
            // account_serial_yyyy-MM-dd.pdf, with no counterparty or amount.
            temp.append(request.getAccNo()).append("_").append(serialNo).append("_").append(LocalDateUtil.formatDate(request.getTransDate(), "yyyy-MM-dd")).append(".pdf");
            // Transactions whose target name already has an uploaded or matched row are neither
            // fetched nor parsed again.
            if (existDownloadMap.containsKey(newFileName.toString())) {//已下载的，不再进行下载和解析
                DownloadListDetail detail = existDownloadMap.get(newFileName.toString());
                detail.setReceiptJson(info.getJson());
                result.add(detail);
                continue;
            }
            try {
                // One request object is reused for every transaction, and only its request string
                // changes on each pass.
                tempRequst.setRequestStr(temp.toString());
                BankReceiptResponseEB responseEB = fetch.doBiz(tempRequst);
                // The message is the text of the bank's success element, which the download stage
                // later uses as the file link.
                String file = responseEB.getMessage();
                DownloadListDetail detail = new DownloadListDetail();
                detail.setFileLink(file);
                detail.setFileName(newFileName.toString());
                detail.setReceiptJson(info.getJson());
                result.add(detail);
            } catch (Throwable e) {//剔除获取失败的文件
                logger.error(e.getMessage(), e);
            }

        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Builds a detail request for one account covering a single day, with the same start and end
     * date.
     */
    public BankDetailRequest getDetailList(String accNo, LocalDate transDate) {

        BankDetailRequest request = new BankDetailRequest();
        BankHeader header = new BankHeader();
        BankAcnt acnt = new BankAcnt();
        acnt.setAccNo(accNo);
        header.setAcnt(acnt);
        request.setHeader(header);
        request.setStartDate(transDate);
        request.setEndDate(transDate);
        return request;

    }

}
