/*
 * Uploads the receipt files downloaded for one download task to an attachment store and records
 * the upload result on each detail row and on the task. preTask must run first: it reads the retry
 * limit, sets up the logging context, loads the not-yet-uploaded details into jobList, deletes
 * local files of details already uploaded, and sets a per-task cache lock. subProcess walks
 * jobList and hands each file to doTask, which uploads either through AttachServiceUtil or through
 * a multipart POST authorised by an access token; the access token is obtained with an app token,
 * and both tokens are cached. afterTask derives the task's upload flag from the stored detail
 * statuses, resets the task for a new download when a local file was missing, then clears the
 * context and the lock. The three phases share jobList, redoMaxNum and isNeedRetryDownload.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.util.ConfigurationUtil;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadRetryByBankEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.log.MDCUtil;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.AttachServiceUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.MDC;

public class ReceiptUploadTask extends TaskActuator {

    /**
     * Instance logger; every phase logs through it under the MDC values set in preTask.
     */
    EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptUploadTask.class);
    /**
     * The three services are looked up from the Spring context when the task object is created, so
     * that context must be available at construction.
     */
    private DownloadListDetailService downloadListDetailService =
            SpringContextUtil.getBean(DownloadListDetailService.class);
    private DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    private EBCReceiptInfoJsonService ebcReceiptInfoJsonService =
            SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    /**
     * Details of this task whose upload flag is UN_UPLOAD. It is assigned in preTask and stays
     * null until then, so subProcess depends on preTask having run.
     */
    private List<DownloadListDetail> jobList;
    // 最多上传几次,超过则标记为最终失败
    private int redoMaxNum = 2;
    // 回单文件不存在时需要重新下载回单
    private boolean isNeedRetryDownload = false;

    /**
     * The request supplies the task id, account, bank version and date that every phase reads.
     */
    public ReceiptUploadTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    public boolean preTask() {
        // An empty or missing setting keeps the default of 2. A numeric value below 1 is raised to
        // 1. For example "0" becomes 1, while a value that fails to parse, such as "abc", falls
        // back to 2.
        String redoNum = ConfigurationUtil.getString("receipt.upload.redo");
        try {
            if (!EBGStringUtils.isEmpty(redoNum)) {
                redoMaxNum = Integer.parseInt(redoNum);
                // 最小是1
                if (redoMaxNum < 1) {
                    redoMaxNum = 1;
                }
            }
        } catch (Exception e) {
            redoMaxNum = 2;
        }
        // 日志配置
        ReceiptHandlerRequest request = receiptHandlerRequest;
        String bankVersionId = request.getBankVersion();
        String bankLoginId = request.getBankLoginId();
        String customId = request.getCustomId();
        String transDate = request.getTransDate();
        String accNo = request.getAccNo();
        Long taskId = request.getTaskId();
        // A fresh 16-character sequence is used as the logger detail number, while the task id
        // serves as the batch and business sequence numbers.
        String loggerBatchNo = Sequence.gen16Sequence();
        //初始化上下文
        EBContext.setContext(EBContext.builder()
                .customID(customId)
                .bankLoginID(bankLoginId)
                .bankVersionID(bankVersionId)
                .logBizSeqID(taskId + "")//业务序列号
                .logRequestSeqID(taskId + "")//请求序列号
                .bizName("receipt")
                .loggerBatchNo(taskId + "")
                .loggerDetailNo(loggerBatchNo)
                .loggerBankNo(ID.genLongId() + "")
                .build());
        // These MDC keys tag every later log line of this run with the bank version and receipt
        // date. afterTask removes them again.
        MDC.put("bankVersion", bankVersionId);
        MDC.put("transDate", transDate);
        EBContext.getContext().setType("upload");
        MDCUtil.initMDC(EBContext.getContext());
        MDC.put("bussiness_type", "bussiness_process");
        BankAcnt bankAcnt = new BankAcnt();
        bankAcnt.setAccNo(accNo);
        EBContext.getContext().setBankAcnt(bankAcnt);
        // Only UN_UPLOAD details are queued, so details already in success, failed or processing
        // state are not picked up by this run.
        List<Integer> uploadStatus = new ArrayList<>(1);
        uploadStatus.add(UploadStatusEnum.UN_UPLOAD.getId());
        jobList = downloadListDetailService.selectByRefidAndUploadFlag(taskId.toString(), uploadStatus);
        logger.info("文件上传-账号：{} 回单日期：{} 上传总条数：{}", accNo, transDate, jobList.size());
        // 删除已经回单成功的文件
        List<Integer> successUploadStatus = new ArrayList<>(1);
        successUploadStatus.add(UploadStatusEnum.UPLOAD_SUCCESS.getId());
        List<DownloadListDetail> successList = downloadListDetailService.
                selectByRefidAndUploadFlag(taskId.toString(), successUploadStatus);
        // Files of details that have already been uploaded are no longer needed locally. Only
        // files that still exist are deleted, and a failed delete is just logged.
        for (DownloadListDetail downloadListDetail : successList) {
            File successFile = FileCommonUtils.getFileByPath(downloadListDetail.getBankFilePath());
            if (successFile.exists()) {
                boolean isDelete = successFile.delete();
                logger.info("文件上传-文件：{} 删除是否成功：{}", successFile.getName(), isDelete);
            }
        }
        // 文件上传独立线程锁
        String cacheKey = String.format("upload_key_%s_%s", RequestContext.get().getAccountId(),
                Long.toString(receiptHandlerRequest.getTaskId()));
        // The lock key combines the current account id with the task id. putIfAbsent leaves any
        // existing entry untouched, and the six-hour expiry releases the key if afterTask never
        // runs to remove it.
        CosmicCache.putIfAbsentWithExpire(cacheKey, "uploading", 6, TimeUnit.HOURS);
        return true;
    }

    /**
     * Computes the task-level upload flag and upload count from the detail rows as stored after
     * subProcess, writes them to the task, and then tears down the context and the lock set in
     * preTask.
     */
    @Override
    public boolean afterTask() {
        // 上传成功的数量
        List<Integer> uploadStatus = new ArrayList<>(1);
        uploadStatus.add(UploadStatusEnum.UPLOAD_SUCCESS.getId());
        Long taskId = receiptHandlerRequest.getTaskId();
        // Counts the details now marked UPLOAD_SUCCESS. Total counts every detail of the task,
        // whatever its state.
        int successCount = downloadListDetailService.selectByRefidAndUploadFlag(taskId.toString(), uploadStatus).size();
        // 总条数
        int total = 0;
        List<DownloadListDetail> detailList = downloadListDetailService.selectByRefId(taskId);
        total = detailList.size();
        // The task row is reloaded so that the flag, count and, when a re-download is needed, the
        // status are written onto its current values.
        DownloadListTask downloadListTask = downloadTaskService.findById(taskId);
        // 上传状态默认是成功的
        int uploadFlag = UploadTaskStatusEnum.UPLOAD_SUCCESS.getId();
        // 如果总条数为0表示数据库数据不存在
        if (total == 0) {
            // A task with no detail rows at all is marked as failed.
            uploadFlag = UploadTaskStatusEnum.UPLOAD_FAIL.getId();
        } else {
            logger.info("回单上传结果：总笔数：{}-成功笔数：{}-taskId:{}", total, successCount, taskId);
            // The retry count and upload flag of the first detail stand for the whole task when
            // deciding whether to try again.
            int uploadRedo = detailList.get(0).getUploadRedo();
            // 上传成功的数量=0，未上传
            if (successCount == 0) {
                // While that count is within the limit and the detail is not yet finally failed,
                // the task goes back to UN_UPLOAD so it is picked up again. Otherwise the task
                // fails for good.
                if (uploadRedo <= redoMaxNum && !Objects.equals(detailList.get(0).getUploadFlag(),
                        UploadStatusEnum.UPLOAD_FAIL.getId())) {
                    uploadFlag = UploadTaskStatusEnum.UN_UPLOAD.getId();
                } else {
                    uploadFlag = UploadTaskStatusEnum.UPLOAD_FAIL.getId();
                }
            } else {
                // A partial result keeps the task in processing. For example, with 5 details and 3
                // successes the flag is UPLOAD_PROCESSING, and with 5 of 5 it is UPLOAD_SUCCESS.
                if (successCount < total) {
                    // 处理中
                    uploadFlag = UploadTaskStatusEnum.UPLOAD_PROCESSING.getId();
                }
                if (successCount == total) {
                    // 成功
                    uploadFlag = UploadTaskStatusEnum.UPLOAD_SUCCESS.getId();
                }
            }
        }
        //因文件在机器上不存在，需要重新下载回单
        if (isNeedRetryDownload) {
            // 置为未上传才能自动重试
            uploadFlag = UploadTaskStatusEnum.UN_UPLOAD.getId();
            // 按银行确定重新下载时的任务状态
            int taskStatus = UploadRetryByBankEnum.getTaskStatusByBank(downloadListTask.getBankVersionId());
            // When the bank's rule asks for CREATE, the task is downloaded again from scratch.
            // Detail rows are deleted, except those that are both matched and uploaded.
            if (taskStatus == TaskStatusEnum.CREATE.getId()) {
                // 重新下载需要删除明细表和子表数据，已匹配且已上传成功的明细保留
                downloadListTask.setStatus(TaskStatus.CREATE.getId());
                // From here the upload count covers only the kept details. For example, 4 details
                // with 1 matched-and-uploaded gives 3 ids to delete and a count of 1.
                successCount = 0;
                List<Long> ids = new ArrayList<>(16);
                for (DownloadListDetail detail : detailList) {
                    if (!isNeedSkip(detail)) {
                        ids.add(detail.getId());
                    } else {
                        successCount++;
                    }
                }
                // The detail rows go first, then their receipt JSON child rows with the same id
                // list, so no child data is left behind for a deleted detail.
                downloadListDetailService.deleteAll(ids);
                //删除明细数据，子表也要删除
                ebcReceiptInfoJsonService.deleteByDetailIdList(ids);
            } else {
                // Any other rule keeps the detail rows and only resets them, so that their files
                // are fetched again and uploaded on a later run.
                List<DownloadListDetail> updateDetailList = new ArrayList<>(detailList.size());
                for (DownloadListDetail detail : detailList) {
                    if (!isNeedSkip(detail)) {
                        detail.setStatus(TaskStatusEnum.COMPLETED.getId());
                        //明细上传状态改为未上传
                        detail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                        // The retry counter restarts at 0, so failures before the re-download do
                        // not count toward redoMaxNum.
                        detail.setUploadRedo(0);
                        updateDetailList.add(detail);
                    }
                }
                downloadListDetailService.updateAll(updateDetailList);
                // 任务状态重置为已完成
                downloadListTask.setStatus(TaskStatusEnum.COMPLETED.getId());
            }

        }
        // The flag and count from the branches above are saved together in a single update of the
        // task row.
        downloadListTask.setUploadFlag(uploadFlag);
        downloadListTask.setUploadNum(successCount);
        downloadTaskService.update(downloadListTask);

        MDC.remove("bankVersion");
        MDC.remove("transDate");
        MDC.remove("type");
        // The context is destroyed after the last database update so that the update still runs
        // under the task's context.
        EBContext.destroy();
        // 移除文件上传独立线程锁
        String cacheKey = String.format("upload_key_%s_%s", RequestContext.get().getAccountId(),
                Long.toString(receiptHandlerRequest.getTaskId()));
        // Removing the key set in preTask releases the lock for this account and task.
        CosmicCache.delete(cacheKey);
        return true;
    }

    /**
     * 更新明细上传状态
     */
    public void updateTaskDetailUploadStatus(DownloadListDetail detail, Integer status) {
        detail.setUploadFlag(status);
        // The completion time is stamped on every status change, including the change to
        // UPLOAD_PROCESSING made before an upload starts.
        detail.setCompleteTime(LocalDateTime.now());
        downloadListDetailService.update(detail);
    }

    /**
     * Uploads each queued detail in turn. A failure in one detail is handled in the catch block
     * and never stops the loop.
     */
    @Override
    public void subProcess() {
        logger.info("任务执行器：文件上传");
        // Holds the parent folder of the last deleted file, used after the loop to remove that
        // folder.
        String parentPath = "";
        int successCount = 0;
        for (DownloadListDetail detail : jobList) {
            try {
                String bakFile = detail.getBankFilePath();
                File file = FileCommonUtils.getFileByPath(bakFile);
                // A missing file is skipped without changing its status, so it stays UN_UPLOAD.
                // The flag makes afterTask reset the task for a new download.
                if (!file.exists()) {
                    logger.info("bakFile:{} 回单文件不存在，需要重置回单任务重新下载回单文件", bakFile);
                    isNeedRetryDownload = true;
                    continue;
                }
                //更新明细上传状态：上传中
                updateTaskDetailUploadStatus(detail, UploadStatusEnum.UPLOAD_PROCESSING.getId());
                doTask(detail);
                // 文件上传完毕后，删除下载时文件
                File receiptFile = FileCommonUtils.getFileByPath(detail.getBankFilePath());
                if (receiptFile.exists() || !receiptFile.isDirectory()) {
                    boolean isDelete = receiptFile.delete();
                    logger.info("文件是否删除：{}-{}", file.getName(), isDelete);
                    parentPath = receiptFile.getParent();
                }
                // Counts details uploaded in this run. The parent folder is deleted only if this
                // count equals the size of jobList.
                successCount++;
            } catch (Exception e) {
                // The retry count decides the detail's next state. With redoMaxNum 2, a count of 0
                // or 1 is raised by one and the detail goes back to UN_UPLOAD, while a count of 2
                // marks it UPLOAD_FAIL for good.
                int uploadRedo = detail.getUploadRedo();
                if (uploadRedo < redoMaxNum) {
                    // 未达到最大重试次数：记录失败原因，重试次数加一，等待重试
                    String message = String.format(ResManager
                                    .loadKDString("上次失败原因：%s。", "ReceiptUploadTask_7", "ebg-receipt-business"),
                            e.getMessage());
                    // The stored failure reason is cut to its first 190 characters.
                    if (message.length() > 190) {
                        message = message.substring(0, 190);
                    }
                    detail.setUploadExpMsg(message);
                    detail.setUploadRedo(uploadRedo + 1);
                    detail.setModifytime(LocalDateTime.now());
                    //更新明细上传状态：待重试上传
                    updateTaskDetailUploadStatus(detail, UploadStatusEnum.UN_UPLOAD.getId());
                } else {
                    // A count above redoMaxNum leaves the stored status unchanged and only logs
                    // the error.
                    if (uploadRedo == redoMaxNum) {
                        //更新明细上传状态：上传失败
                        updateTaskDetailUploadStatus(detail, UploadStatusEnum.UPLOAD_FAIL.getId());
                        continue;
                    }
                    logger.error("ID:{}-账号：{}-文件路径：{}-文件上传异常：{}", detail.getId(), detail.getAccNo(),
                            detail.getBankFilePath(), e.getMessage());
                }
            }
        }
        // 文件上传完毕后，删除下载时所在父文件夹
        if (jobList.size() > 0 && StringUtils.isNotEmpty(parentPath)) {
            File parentFile = FileCommonUtils.getFileByPath(parentPath);
            // 只有全部成功的情况下，文件才删除
            if (successCount == jobList.size() && parentFile.exists() && parentFile.isDirectory()) {
                boolean isDelete = parentFile.delete();
                logger.info("文件是否删除：{}-{}", parentFile.getName(), isDelete);
            }
        }
    }

    /**
     * Uploads a single detail's file and then marks the detail successful. Any upload error is
     * rethrown as a ReceiptException so that subProcess can apply its retry rules.
     */
    @Override
    public void doTask(DownloadListDetail detail) {
        String uploadedPath = "";
        String customNo = detail.getCustomNo();
        String localRealFilePath = detail.getBankFilePath();
        String fileName = detail.getFileName();
        String accNo = detail.getAccNo();
        String transDate = LocalDateUtil.formatDate(detail.getTransDate());
        // For customer numbers that start with "JDY" no upload takes place. The detail is still
        // marked successful, with an empty upload file name.
        if (!detail.getCustomNo().startsWith("JDY")) {
            try {
                // One path goes through AttachServiceUtil. The other builds the upload URL with an
                // access token itself and posts the file.
                if (AttachServiceUtil.isUseOpenApi()) {
                    uploadedPath = AttachServiceUtil.uploadFile(detail.getBankFilePath(), fileName,
                            detail.getAccNo(), detail.getTransDate());
                } else {
                    // 先获取访问令牌
                    String accessToken = getAccessToken(customNo, getAppToken(customNo));
                    // The URL is the configured attachment address with access_token, appId and a
                    // fixed fId of receipt_detail as query parameters.
                    StringBuilder requestUrlBuilder = new StringBuilder();
                    requestUrlBuilder.append(AttachServiceUtil.getAttachUrlCangqiong());
                    requestUrlBuilder.append("?access_token=");
                    requestUrlBuilder.append(accessToken);
                    requestUrlBuilder.append("&&appId=").append(AttachServiceUtil.getAppIdCangqiong());
                    requestUrlBuilder.append("&&fId=").append("receipt_detail");
                    // The target path in the store is built from the file name, account number and
                    // transaction date.
                    String path = AttachServiceUtil.getUploadUrl(fileName, detail.getAccNo(), detail.getTransDate());
                    uploadedPath = upload(requestUrlBuilder.toString(), path, localRealFilePath, fileName);
                }
            } catch (Exception e) {
                logger.error("上传失败-{}-{}", fileName, e.getMessage());
                throw new ReceiptException(e);
            }
            logger.info("文件{}已经上传,返回文件名：{}", localRealFilePath, uploadedPath);
        }
        // On success the returned path is stored, any earlier failure reason is cleared, and the
        // status becomes UPLOAD_SUCCESS.
        detail.setUploadFileName(uploadedPath);
        //记录都清空，如果曾经失败过
        detail.setUploadExpMsg("");
        //更新明细上传状态：上传成功
        updateTaskDetailUploadStatus(detail, UploadStatusEnum.UPLOAD_SUCCESS.getId());
    }

    /**
     * This executor handles only requests whose type is the UPLOAD handler name.
     */
    @Override
    public boolean match() {
        return HandlerType.UPLOAD.getName().equals(receiptHandlerRequest.getType());
    }

    /**
     * Posts the local file as multipart form data to the store and returns the URL the store
     * reports. Every failure, including an empty or non-success reply, is rethrown as a
     * ReceiptException.
     */
    private String upload(String requestUrl, String path, String localFilePath, String fileName) {
        // 请求地址的查询参数中含有access_token，不写入日志
        int queryIndex = requestUrl.indexOf('?');
        logger.info("文件上传请求地址：{}", queryIndex >= 0 ? requestUrl.substring(0, queryIndex) : requestUrl);
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(requestUrl);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // The form carries two parts: a "file" part holding the file under its original name,
            // and a UTF-8 "url" text part holding the target path.
            builder.addBinaryBody("file", FileCommonUtils.getFileByPath(localFilePath),
                    ContentType.MULTIPART_FORM_DATA, fileName);
            ContentType contentType = ContentType.create("multipart/form-data", Charset.forName("UTF-8"));
            builder.addTextBody("url", path, contentType);
            HttpEntity entity = builder.build();
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity responseEntity = response.getEntity();
            String responseStr = EntityUtils.toString(responseEntity);
            // An empty reply counts as a failure.
            if (EBGStringUtils.isEmpty(responseStr)) {
                throw new ReceiptException(String.format(ResManager
                                .loadKDString("文件:%s 上传失败，苍穹未返回数据。", "ReceiptUploadTask_9", "ebg-receipt-business"),
                        path));
            }
            logger.info("上传文件响应报文：" + responseStr);
            JSONObject jsonObject = JSONObject.parseObject(responseStr);
            // A "status" of "success" yields the "url" field. Any other status fails with the
            // whole reply in the message.
            if ("success".equals(jsonObject.get("status").toString())) {
                return jsonObject.get("url").toString();
            } else {
                throw new ReceiptException(String.format(ResManager
                                .loadKDString("文件:%1$s上传失败，苍穹返回报文:%2$s。", "ReceiptUploadTask_8", "ebg-receipt-business"),
                        path, jsonObject.toJSONString()));
            }
        } catch (Exception e) {
            logger.error("上传文件异常：{}", e.getMessage());
            throw new ReceiptException(
                    String.format(ResManager.loadKDString("上传文件异常：%s。", "ReceiptUploadTask_10", "ebg-receipt-business"),
                            e.getMessage()), e);
        }
    }

    /**
     * Returns the access token cached under customNo, appId and "access_token". On a cache miss it
     * requests a new token from the token URL using the configured user and the given app token.
     */
    private String getAccessToken(String customNo, String appToken) {
        if (EBGStringUtils.isEmpty(appToken)) {
            getAppToken(customNo);
        }
        String accessTokenKey = customNo + AttachServiceUtil.getAppIdCangqiong() + "access_token";
        try {
            String accessToken = CosmicCache.get(accessTokenKey);
            if (EBGStringUtils.isEmpty(accessToken)) {
                try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                    HttpPost httpPost = new HttpPost(AttachServiceUtil.getAccessTokenUrlCangqiong());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user", AttachServiceUtil.getUserCangqiong());
                    jsonObject.put("apptoken", appToken);
                    // The configured account id is used when present; otherwise the account id of
                    // the current request context is sent.
                    String accountId = AttachServiceUtil.getCosmicAccountId();
                    // 如果没有获取到苍穹账号ID，则通过RequestContext获取
                    if (Objects.nonNull(accountId)) {
                        jsonObject.put("accountId", accountId);
                    } else {
                        jsonObject.put("accountId", RequestContext.get().getAccountId());
                    }
                    StringEntity entity = new StringEntity(jsonObject.toString());
                    entity.setContentEncoding("utf-8");
                    entity.setContentType("application/json");
                    httpPost.setEntity(entity);
                    // 日志中屏蔽apptoken
                    JSONObject logJson = (JSONObject) jsonObject.clone();
                    logJson.put("apptoken", "******");
                    logger.info("发送请求获取AccessToken-请求报文：" + logJson.toJSONString());
                    logger.info("发送请求获取AccessToken：" + httpPost.getURI());
                    HttpResponse response = httpClient.execute(httpPost);
                    String result = EntityUtils.toString(response.getEntity());
                    JSONObject responseJson = JSONObject.parseObject(result);
                    // 解析返回报文中的accessToken
                    JSONObject data = (JSONObject) responseJson.get("data");
                    if (data == null) {
                        throw new ReceiptException(
                                String.format(ResManager.loadKDString("苍穹返回报文没data数据 %s。",
                                                "ReceiptUploadTask_12", "ebg-receipt-business"),
                                        result));
                    }
                    accessToken = data.get("access_token").toString();
                    // The token is cached for 1800 seconds, that is 30 minutes, so later uploads
                    // in that window skip the request.
                    CosmicCache.putIfAbsentWithExpire(accessTokenKey, accessToken, 1800, TimeUnit.SECONDS);
                    if (EBGStringUtils.isEmpty(accessToken)) {
                        throw new ReceiptException(String.format(ResManager
                                .loadKDString("苍穹返回错误：%s。", "ReceiptUploadTask_11", "ebg-receipt-business"), result));
                    }
                } catch (Exception e) {
                    logger.error("getAccessToken-苍穹返回错误：{}", e.getMessage());
                    throw new ReceiptException(String.format(ResManager
                            .loadKDString("苍穹返回错误：%s。", "ReceiptUploadTask_11", "ebg-receipt-business"), e.getMessage()), e);
                }
            }
            return accessToken;
        } catch (Exception e) {
            logger.error("获取accesstoken异常：{}", e.getMessage());
            throw new ReceiptException(e);
        }

    }

    /**
     * Returns the app token cached under customNo, appId and "app_token". On a cache miss it
     * requests one by posting the configured appId, app secret and account id.
     */
    private String getAppToken(String customNo) {
        String appTokenKey = customNo + AttachServiceUtil.getAppIdCangqiong() + "app_token";
        try {
            String appToken = CosmicCache.get(appTokenKey);
            if (EBGStringUtils.isEmpty(appToken)) {
                try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                    HttpPost httpPost = new HttpPost(AttachServiceUtil.getAppTokenUrlCangqiong());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("appId", AttachServiceUtil.getAppIdCangqiong());
                    jsonObject.put("appSecuret", AttachServiceUtil.getAppSecuretCangqiong());
                    String accountId = AttachServiceUtil.getCosmicAccountId();
                    // 如果没有获取到苍穹账号ID，则通过RequestContext获取
                    if (Objects.nonNull(accountId)) {
                        jsonObject.put("accountId", accountId);
                    } else {
                        jsonObject.put("accountId", RequestContext.get().getAccountId());
                    }
                    StringEntity entity = new StringEntity(jsonObject.toString());
                    entity.setContentEncoding("utf-8");
                    entity.setContentType("application/json");
                    httpPost.setEntity(entity);
                    // 日志中屏蔽应用密钥
                    JSONObject logJson = (JSONObject) jsonObject.clone();
                    logJson.put("appSecuret", "******");
                    logger.info("发送请求获取AppToken-请求报文：" + logJson.toJSONString());
                    logger.info("发送请求获取AppToken：" + httpPost.getURI());
                    HttpResponse response = httpClient.execute(httpPost);
                    String result = EntityUtils.toString(response.getEntity());
                    JSONObject responseJson = JSONObject.parseObject(result);
                    // 解析返回报文中的appToken
                    JSONObject data = (JSONObject) responseJson.get("data");
                    if (data == null) {
                        throw new ReceiptException(
                                String.format(ResManager.loadKDString("苍穹返回报文没data数据 %s。",
                                                "ReceiptUploadTask_12", "ebg-receipt-business"),
                                        responseJson));
                    }
                    appToken = data.get("app_token").toString();
                    // App tokens are cached for 60 minutes, twice as long as the 30-minute access
                    // tokens built from them.
                    CosmicCache.putIfAbsentWithExpire(appTokenKey, appToken, 60, TimeUnit.MINUTES);
                    if (EBGStringUtils.isEmpty(appToken)) {
                        throw new ReceiptException(String.format(ResManager
                                .loadKDString("苍穹返回错误：%s。", "ReceiptUploadTask_11", "ebg-receipt-business"), result));
                    }
                } catch (Exception e) {
                    logger.error("获取apptoken-苍穹返回错误：{}", e.getMessage());
                    throw new ReceiptException(String.format(ResManager
                            .loadKDString("苍穹返回错误：%s。", "ReceiptUploadTask_11", "ebg-receipt-business"), e.getMessage()), e);
                }
            }
            return appToken;
        } catch (Exception e) {
            logger.error("获取apptoken异常：{}", e.getMessage());
            throw new ReceiptException(e);
        }
    }

    /**
     * 此逻辑用于上传任务重新下载回单时，跳过已匹配且已上传成功的明细
     *
     * @param downloadListDetail 下载明细参数
     * @return 是否跳过
     */
    private boolean isNeedSkip(DownloadListDetail downloadListDetail) {
        // Returns true only when the detail is matched successfully and its upload flag is
        // UPLOAD_SUCCESS. In every other combination it returns false and the detail is deleted or
        // reset.
        if (downloadListDetail.getMatchFlag() == MatchStatusEnum.SUCCESS.getId()
                && downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
            return true;
        } else {
            return false;
        }
    }
}
