/*
 * Runs the list stage of a receipt task. It first collects the task's details that were already
 * uploaded or matched, then gets the day's receipts through BankReceiptInfoRequestImpl. For each
 * receipt not yet handled, it asks BankReceiptDownloadRequestImpl for a file and builds a new
 * DownloadListDetail, which is returned to the caller without being saved here. The fileLink JSON,
 * keyed by the constants below, is what BankReceiptDownloadHandleImpl reads later. The VchID from
 * getEbillKey fixes the local file name, which is also the key for reuse, so two receipts with the
 * same key on one day map to one name.
 */
package kd.ebg.receipt.banks.cdb.ccip.service.receipt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.cdb.ccip.service.receipt.api.BankReceiptDownloadRequestImpl;
import kd.ebg.receipt.banks.cdb.ccip.service.receipt.api.BankReceiptInfoRequestImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 回单列表获取阶段（PROCESSING）：P1CCMS001 分页查询账号当天的回单记录，再对每条回单用 P1CCMS006（一个 VchID）
 * 让银行在前置机上生成回单文件，得到前置机上的文件名。明细文件名为 账号_yyyyMMdd_VchID.pdf，文件链接保存
 * {FILE_NAME, VchID, serialNo, Amount, cdFlag, oppAccNo}，文件由下载阶段经前置机文件端口取回。
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * The download stage reads FILE_NAME and the four match fields under these same constants, so
     * changing a value here affects both stages.
     */
    public static final String FILE_NAME = "FILE_NAME";
    public static final String VCH_ID = "VchID";
    public static final String SERIAL_NO = "serialNo";
    public static final String AMOUNT = "Amount";
    public static final String CD_FLAG = "cdFlag";
    public static final String OPP_ACC_NO = "oppAccNo";

    public DownloadListDetailService downloadListDetailService;

    @Override
    public void init(BankReceiptHandleRequest request) {
        // Set again on every doBiz call because doBiz calls init first.
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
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
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        logger.info("获取电子回单请求信息：\n accNo = " + accNo + " and transDate = " + transDate + "\n");

        // 已上传或已匹配的明细按文件名复用，不再向银行申请文件
        Map<String, DownloadListDetail> existMap = Maps.newHashMapWithExpectedSize(1);
        // Without a task id there is nothing to reuse, and every receipt gets a file request.
        if (request.getTaskId() != null) {
            for (DownloadListDetail detail : downloadListDetailService.selectByRefId(request.getTaskId())) {
                // Either flag is enough. A receipt that was already uploaded or matched is
                // returned as the stored object with its existing fields, not as a fresh detail.
                if (detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId() || detail.getMatchFlag() == MatchStatusEnum.SUCCESS.getId()) {
                    existMap.put(detail.getFileName(), detail);
                }
            }
        }

        // queryReceiptList hands back the whole day's list, so paging stays out of this class.
        List<ReceiptInfo> receipts = new BankReceiptInfoRequestImpl().queryReceiptList(accNo, transDate);
        List<DownloadListDetail> result = new ArrayList<>(receipts.size());
        for (ReceiptInfo info : receipts) {
            // The name is built before any bank call, so receipts handled earlier skip the
            // P1CCMS006 request entirely.
            String fileName = buildFileName(accNo, transDate, info.getEbillKey());
            if (existMap.containsKey(fileName)) {
                result.add(existMap.get(fileName));
                continue;
            }
            String bankFileName;
            try {
                bankFileName = requestFile(accNo, transDate, info.getEbillKey());
            } catch (Exception e) {
                // 单笔回单文件申请失败不影响其它回单；缺少的回单由完整性检查发现后重新获取
                logger.error("回单文件申请失败，回单编号：" + info.getEbillKey(), e);
                continue;
            }
            // A null name means the bank produced no file, and no detail is created for this
            // receipt in this run.
            if (bankFileName == null) {
                logger.info("银行未生成回单文件，回单编号：" + info.getEbillKey());
                continue;
            }
            // CD_FLAG takes its value from getExplanation() and SERIAL_NO from getReceiptNo(). The
            // download stage copies these values unchanged into the match JSON.
            JSONObject fileLink = new JSONObject();
            fileLink.put(FILE_NAME, bankFileName);
            fileLink.put(VCH_ID, info.getEbillKey());
            fileLink.put(SERIAL_NO, info.getReceiptNo());
            fileLink.put(AMOUNT, info.getAmount());
            fileLink.put(CD_FLAG, info.getExplanation());
            fileLink.put(OPP_ACC_NO, info.getOppAccNo());
            DownloadListDetail detail = new DownloadListDetail();
            detail.setFileName(fileName);
            detail.setFileLink(fileLink.toJSONString());
            result.add(detail);
        }
        // The count includes reused and new details, so it can be lower than the number of queried
        // receipts when file requests fail or produce nothing.
        logger.info(">>>>>>>>>国家开发银行-{}-{}-回单记录数量：{}", accNo, transDate, result.size());
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * P1CCMS006 申请一张回单的文件，返回前置机上的文件名；银行没有生成文件时返回 null。
     */
    private String requestFile(String accNo, LocalDate transDate, String vchId) {
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(1);
        // One VchID is sent per request, as a one-element downloadReceiptNos list, so each receipt
        // costs its own call.
        params.put("downloadReceiptNos", Lists.newArrayList(vchId));
        BankReceiptRequest fileRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).paramsMap(params).build();
        BankReceiptResponseEB responseEB = new BankReceiptDownloadRequestImpl().doBiz(fileRequest);
        // This is an unchecked cast to a list of ReceiptInfo. Only the first entry's file path is
        // used, and any further entries are ignored.
        List<ReceiptInfo> files = (List<ReceiptInfo>) responseEB.getData();
        if (files == null || files.isEmpty()) {
            return null;
        }
        return files.get(0).getFilePath();
    }

    /**
     * 例如账号 1100、日期 2024-05-01、回单编号 V01 得到 "1100_20240501_V01.pdf"。
     */
    public static String buildFileName(String accNo, LocalDate transDate, String vchId) {
        // String concatenation turns a null vchId into a name ending in _null.pdf.
        return accNo + "_" + LocalDateUtil.formatDate(transDate) + "_" + vchId + ".pdf";
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "CDB_CCIP_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件列表。", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-cdb-ccip", new Object[0]);
    }
}
