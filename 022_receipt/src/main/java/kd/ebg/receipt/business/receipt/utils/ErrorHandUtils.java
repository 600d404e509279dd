package kd.ebg.receipt.business.receipt.utils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.util.Objects;

import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.defect.ReceiptDefectTypeEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ConnectionException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.DetailInfoRepository;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Works out why a download task got no (or too few) receipts and records it as the task's defect
 * type, which decides what the download and status steps do with the task next:
 * <ul>
 * <li>NULL: the account's transaction details of the date were pulled and there are none, so no
 * receipt is to be expected; the task is closed with zero receipts.</li>
 * <li>PUSH_DEFECT_RECEIPT: the account has transactions that day and the bank login is set to push
 * every receipt (is_support_batch_push_receipt), so the bank's push is short.</li>
 * <li>OTHER: anything else (transactions without a push promise, details not pulled yet, the
 * current day, connection failures); the task is retried.</li>
 * </ul>
 * The task's transaction count and detail flag are refreshed on the way; nothing is stored here.
 */
public class ErrorHandUtils {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ErrorHandUtils.class);

    private static volatile ErrorHandUtils instance;

    private ErrorHandUtils() {
    }

    public static ErrorHandUtils getInstance() {
        if (instance == null) {
            synchronized (ErrorHandUtils.class) {
                if (instance == null) {
                    instance = new ErrorHandUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the task's defect type from its account's transactions on its date, see the class
     * comment.
     */
    public void judgeReceiptIsPushAll(DownloadListTask task) {
        String accNo = task.getAccNo();
        LocalDate transDate = task.getTransDate();
        DetailInfoRepository detailInfoRepository = SpringContextUtil.getBean(DetailInfoRepository.class);
        int txDetailNum = detailInfoRepository.countDetailByAccNoAndTransDate(accNo, transDate);
        boolean isPullDetail = ReceiptCommonAipUtil.isPullRecordByCustomIdTransDateAndAccNo(task.getCustomNo(), transDate, accNo);
        task.setTxDetailNum(txDetailNum);
        task.setDetailFlag(isPullDetail || txDetailNum > 0 ? DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId()
                : DetailDownloadStatusEnum.UN_DOWNLOAD.getId());
        String defectType;
        if (txDetailNum > 0) {
            defectType = isBankPushAll(task.getBankLoginId()) ? ReceiptDefectTypeEnum.PUSH_DEFECT_RECEIPT.getCode()
                    : ReceiptDefectTypeEnum.OTHER.getCode();
        } else if (isPullDetail && transDate.isBefore(LocalDate.now())) {
            defectType = ReceiptDefectTypeEnum.NULL.getCode();
        } else {
            defectType = ReceiptDefectTypeEnum.OTHER.getCode();
        }
        logger.info("回单任务缺失原因判断-任务：{}-账号：{}-日期：{}-交易明细数：{}-是否拉取过明细：{}-结果：{}",
                task.getId(), accNo, transDate, txDetailNum, isPullDetail, defectType);
        task.setDefectType(defectType);
    }

    /**
     * A failure to reach the bank (connection refused, timeout, unknown host, the connect-error
     * text) says nothing about the receipts and gives OTHER; any other failure is judged like an
     * empty answer by judgeReceiptIsPushAll.
     */
    public void classifyByErrorInfo(Throwable throwable, DownloadListTask task) {
        if (isConnectError(throwable)) {
            logger.info("回单任务异常为通讯异常-任务：{}-账号：{}-日期：{}", task.getId(), task.getAccNo(), task.getTransDate());
            task.setDefectType(ReceiptDefectTypeEnum.OTHER.getCode());
            return;
        }
        judgeReceiptIsPushAll(task);
    }

    private boolean isConnectError(Throwable throwable) {
        String connectErrorText = PropertiesConstantsUtils.getValue("CONNECT_ERROR");
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth < 10) {
            if (current instanceof ConnectionException || current instanceof ConnectException
                    || current instanceof SocketTimeoutException || current instanceof UnknownHostException) {
                return true;
            }
            String message = current.getMessage();
            if (EBGStringUtils.isNotEmpty(message) && EBGStringUtils.isNotEmpty(connectErrorText)
                    && message.contains(connectErrorText)) {
                return true;
            }
            if (current.getCause() == current) {
                break;
            }
            current = current.getCause();
            depth++;
        }
        return false;
    }

    /**
     * Whether the bank login is set to push all receipts; false when its settings cannot be read.
     */
    private boolean isBankPushAll(String bankLoginId) {
        try {
            BankFtpProperties ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
            return Objects.equals("true", ftpProperties.getIsSupportBatchPushReceipt());
        } catch (Throwable e) {
            logger.info("读取前置机回单推送配置失败：{}", e.getMessage());
            return false;
        }
    }
}
