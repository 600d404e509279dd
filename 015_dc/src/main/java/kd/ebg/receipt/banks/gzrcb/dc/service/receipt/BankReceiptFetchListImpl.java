/*
 * Builds a task's list of receipt files from one account's transaction details for the day, and
 * matches only PROCESSING tasks. Each detail's JSON yields a target file name. A name that is
 * already uploaded or matched reuses its stored row. Any other name triggers a query to
 * BankReceiptInfoQueryImpl with the detail's SERNUM, and the returned data becomes the file link.
 * Each resulting row carries the link and the target name, the two fields the download handler in
 * this package reads.
 */
package kd.ebg.receipt.banks.gzrcb.dc.service.receipt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.model.detail.DetailInfoOnReceipt;
import kd.ebg.egf.common.utils.FetchDataUtils;
import kd.ebg.receipt.banks.gzrcb.dc.service.receipt.api.BankReceiptInfoQueryImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Builds the list of receipt files for a task from the transaction details of the day.
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger log = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * Set by init from the Spring context at the start of each doBiz.
     */
    public DownloadListDetailService downloadListDetailService;

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }

        return true;
    }

    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);

        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();

        // The config is read for the login in the current EBContext, while the detail query below
        // uses the request's own login id.
        String bankLoginId = EBContext.getContext().getBankLoginID();
        GzrcbDcCommConfig config = EBConfigBuilder.getInstance().
                buildConfig(GzrcbDcCommConfig.class, bankLoginId);

        String userId = config.getUSERID();
        // The same map is reused for every query in the loop. userId and TEST_TRANSDATE are set
        // once, and SERNUM is replaced for each detail.
        Map paramsMap = Maps.newHashMapWithExpectedSize(16);
        paramsMap.put("userId", userId);
        paramsMap.put("TEST_TRANSDATE",config.getTEST_TRANSDATE());

        String bankCurrency = request.getHeader().getAcnt().getCurrency();

        // The query is filtered by version, login, account, date and the account currency from the
        // request header.
        List<DetailInfoOnReceipt> detailInfoList = FetchDataUtils.queryDetailFromReceipt(request.getBankVersionId(),
                request.getBankLoginId(), accNo, transDate, bankCurrency);

        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(request.getTaskId());
        // files already uploaded or matched, keyed by file name
        Map<String, DownloadListDetail> existDownloadMap = Maps.newHashMapWithExpectedSize(1);
        for (DownloadListDetail downloadListDetail : downloadListDetails) {
            // A row qualifies when it is either uploaded or matched; it does not need both.
            if (downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId() || downloadListDetail.getMatchFlag() == MatchStatusEnum.SUCCESS.getId()) {
                existDownloadMap.put(downloadListDetail.getFileName(), downloadListDetail);
            }
        }
        List<DownloadListDetail> downList = new ArrayList<>(16);
        for (DetailInfoOnReceipt detailInfoOnReceipt : detailInfoList) {
            JSONObject jsonObject = JSONObject.parseObject(detailInfoOnReceipt.getJsonMap());
            // For example, account "A1", GUIYLS "S9" and DAYIJE "10.00" give
            // "A1_<yyyy-MM-dd>_S9_10.00.pdf", because LocalDate prints in ISO form. A missing key
            // shows up as "null" in the name.
            String newFileName = accNo + "_" + transDate + "_" + jsonObject.getString("GUIYLS") + "_" + jsonObject.getString("DAYIJE") + ".pdf";
            if(existDownloadMap.containsKey(newFileName)){
                // The stored row keeps its flags and link, so the download step sees its upload
                // flag.
                downList.add(existDownloadMap.get(newFileName));
                continue;
            }
            String SERNUM = jsonObject.getString("SERNUM");
            paramsMap.remove("SERNUM");
            paramsMap.put("SERNUM", SERNUM);
            BankReceiptRequest bankReceiptReq = BankReceiptRequest.builder()
                    .transDate(transDate)
                    .accNo(accNo)
                    .paramsMap(paramsMap)
                    .build();

            // One bank query is made for each detail that has no stored row.
            IBankReceipt bankReceiptInfoQuery = new BankReceiptInfoQueryImpl();
            BankReceiptResponseEB receiptResponseEB= bankReceiptInfoQuery.doBiz(bankReceiptReq);
            String fileName = (String) receiptResponseEB.getData();
            DownloadListDetail detail = new DownloadListDetail();

            // The new row sets only the link and the target name. All other fields keep their
            // defaults.
            detail.setFileLink(fileName);
            detail.setFileName(newFileName);
            downList.add(detail);
        }

        // Thrown when the day has no transaction details. The localized message key is
        // BankReceiptFetchListImpl_0.
        if (downList.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("\u672c\u6b21\u4efb\u52a1\u83b7\u53d6\u7684\u56de\u5355\u6587\u4ef6\u5217\u8868\u4e3a\u7a7a\u3002", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-gzrcb-dc", new Object[0]));
        }

        return BankReceiptHandleResponseEB.success(downList);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // A fixed business code that identifies this handler.
        return "GZRCB_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        // The localized description key is BankReceiptFetchListImpl_1.
        return ResManager.loadKDString("\u83b7\u53d6\u5e7f\u5dde\u519c\u5546\u94f6\u884c\u56de\u5355\u6587\u4ef6\u5217\u8868\u3002", "BankReceiptFetchListImpl_1", "ebg-receipt-banks-gzrcb-dc", new Object[0]);
    }

    @Override
    public boolean isBreak() {
        return true;
    }
}
