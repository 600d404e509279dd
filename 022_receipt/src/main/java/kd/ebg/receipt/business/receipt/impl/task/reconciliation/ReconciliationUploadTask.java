/*
 * Uploads the downloaded receipt files of one reconciliation task and records the upload status of
 * each detail and of the task as a whole. preTask reads the retry limit, sets up the thread's
 * logging context and loads the task's details still marked UN_UPLOAD into jobList. subProcess
 * then sends each detail through doTask, deletes local files after success and counts retries on
 * failure. afterTask folds the detail results into the task's upload flag and count, then tears
 * the context down. A missing local file sets isNeedRetryDownload, which makes afterTask reset
 * download state so the files are fetched again.
 */
package kd.ebg.receipt.business.receipt.impl.task.reconciliation;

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
import kd.bos.util.ConfigurationUtil;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.ReconciliationHandlerType;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadRetryByBankEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.AttachServiceUtil;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadListDetailService;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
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

/**
 * 上传回单功能
 **/
public class ReconciliationUploadTask extends TaskActuator {
    EBGLogger logger = EBGLogger.getInstance().getLogger(ReconciliationUploadTask.class);

    /**
     * Both services are looked up from the Spring context when the task object is built, so a
     * context must already be running at construction time.
     */
    private ReconciliationDownloadTaskService reconciliationDownloadTaskService = SpringContextUtil
            .getBean(ReconciliationDownloadTaskService.class);
    private ReconciliationDownloadListDetailService reconciliationDownloadListDetailService = SpringContextUtil
            .getBean(ReconciliationDownloadListDetailService.class);
    // 待上传的回单明细
    private List<ReconciliationDetail> jobList;

    /**
     * Default retry limit, replaced in preTask when "receipt.upload.redo" is set. A failing detail
     * is retried while its uploadRedo count is below this value and marked UPLOAD_FAIL once the
     * count equals it.
     */
    private int redoMaxNum = 2;
    /**
     * Set by subProcess when a detail's bank file is missing and read by afterTask. It is an
     * instance field, so it covers one run of this task object.
     */
    private boolean isNeedRetryDownload = false;

    public ReconciliationUploadTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    public boolean preTask() {
        // Examples: "5" gives 5, "0" or "-3" is raised to 1, a blank value keeps 2, and "abc"
        // throws NumberFormatException, which the catch turns back into 2.
        String redoNum = ConfigurationUtil.getString("receipt.upload.redo");
        try {
            if (!EBGStringUtils.isEmpty(redoNum)) {
                redoMaxNum = Integer.parseInt(redoNum);
                if (redoMaxNum < 1) {
                    redoMaxNum = 1;
                }
            }
        } catch (Exception e) {
            redoMaxNum = 2;
        }

        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String customId = receiptHandlerRequest.getCustomId();
        String transDate = receiptHandlerRequest.getTransDate();
        String accNo = receiptHandlerRequest.getAccNo();
        Long taskId = receiptHandlerRequest.getTaskId();

        // Builds the thread context so later service calls and logs carry the custom, login and
        // bank version ids, with the task id used as both sequence ids. afterTask destroys it, so
        // preTask and afterTask must run on the same thread.
        EBContext.setContext(EBContext.builder().
                customID(customId)
                .bankLoginID(bankLoginId)
                .bankVersionID(bankVersionId)
                .logBizSeqID(taskId + "")
                .logRequestSeqID(taskId + "")
                .bizName("receipt").build());
        // These MDC keys are removed again at the end of afterTask.
        MDC.put("bankVersion", bankVersionId);
        MDC.put("transDate", transDate);

        EBContext.getContext().setType("upload");
        BankAcnt bankAcnt = new BankAcnt();
        bankAcnt.setAccNo(accNo);
        EBContext.getContext().setBankAcnt(bankAcnt);

        // Only details flagged UN_UPLOAD are selected, so details already uploaded, in progress or
        // finally failed are not sent again. jobList.size() is called directly here and in
        // subProcess, so the service must return a list, possibly an empty one.
        List<Integer> uploadStatus = new ArrayList<>(1);
        uploadStatus.add(UploadStatusEnum.UN_UPLOAD.getId());
        jobList = this.reconciliationDownloadListDetailService
                .selectByRefidAndUploadFlag(taskId.toString(), uploadStatus);
        logger.info("文件上传-账号：{} 回单日期：{} 上传总条数：{}", accNo, transDate, jobList.size());
        return true;
    }

    @Override
    public boolean afterTask() {
        // Counts the details that reached UPLOAD_SUCCESS, whether in this run or in an earlier
        // one.
        List<Integer> uploadStatus = new ArrayList<>(1);
        uploadStatus.add(UploadStatusEnum.UPLOAD_SUCCESS.getId());
        Long taskId = receiptHandlerRequest.getTaskId();
        int successCount = this.reconciliationDownloadListDetailService
                .selectByRefidAndUploadFlag(taskId.toString(), uploadStatus).size();

        int total = 0;
        List<ReconciliationDetail> detailList = this.reconciliationDownloadListDetailService.selectByRefId(taskId);
        total = detailList.size();
        ReconciliationInfo downloadListTask = this.reconciliationDownloadTaskService.findById(taskId);
        int uploadFlag = UploadTaskStatusEnum.UPLOAD_SUCCESS.getId();
        // A total of zero means the task has no detail rows at all, and the task is flagged
        // UPLOAD_FAIL.
        if (0 == total) {//详单全部下载失败
            uploadFlag = UploadTaskStatusEnum.UPLOAD_FAIL.getId();
        } else {
            logger.info("回单上传结果：总笔数：{}-成功笔数：{}-taskId:{}",
                    total, successCount, taskId);
            int uploadRedo = detailList.get(0).getUploadRedo();
            if (successCount == 0) { // 全部失败
                // Only the first detail's retry count and flag are checked for the whole task. While
                // the count is within redoMaxNum and the detail is not yet finally failed, the task
                // stays UN_UPLOAD; otherwise it fails.
                if (uploadRedo <= redoMaxNum && !Objects.equals(detailList.get(0).getUploadFlag(),
                        UploadStatusEnum.UPLOAD_FAIL.getId())) {
                    // 待重试
                    uploadFlag = UploadTaskStatusEnum.UN_UPLOAD.getId();
                } else {
                    // Example with redoMaxNum 2: if the first detail has uploadRedo 1 and flag
                    // UN_UPLOAD, the task stays UN_UPLOAD. Once subProcess has failed it at count
                    // 2 and set UPLOAD_FAIL, the task becomes UPLOAD_FAIL.
                    uploadFlag = UploadTaskStatusEnum.UPLOAD_FAIL.getId();
                }
            } else {
                // Example: with 5 details, 3 successes give UPLOAD_PROCESSING and 5 successes give
                // UPLOAD_SUCCESS.
                if (successCount < total) {
                    uploadFlag = UploadTaskStatusEnum.UPLOAD_PROCESSING.getId();
                }
                if (successCount == total) { // 全部上传成功
                    uploadFlag = UploadTaskStatusEnum.UPLOAD_SUCCESS.getId();
                }
            }
        }
        //如上传时引用的回单文件存在找不到了
        //则表明未下载或下载失败
        //需重置下载状态，让下载任务重跑
        if (isNeedRetryDownload) {
            // A missing file overrides whatever flag was computed above, so the task waits for
            // another upload round after the download is redone.
            uploadFlag = UploadTaskStatusEnum.UN_UPLOAD.getId();
            // The bank version decides between two resets: delete all details and recreate the
            // task, or reset the details in place.
            int taskStatus = UploadRetryByBankEnum.getTaskStatusByBank(downloadListTask.getBankVersionId());
            //根据银行重置下载状态
            if (taskStatus == TaskStatusEnum.CREATE.getId()) {//重置所有回单，待下次下载
                // The task goes back to CREATE and its details are deleted, so the next download
                // run builds them again. With the current isNeedSkip, every id is collected and
                // successCount ends at 0.
                downloadListTask.setStatus(TaskStatus.CREATE.getId());
                successCount = 0;
                List<Long> ids = new ArrayList<>(16);
                for (ReconciliationDetail detail : detailList) {
                    if (!isNeedSkip(detail)) {
                        ids.add(detail.getId());
                    } else {
                        successCount++;
                    }
                }
                this.reconciliationDownloadListDetailService.deleteAll(ids);
            } else {
                // Each detail is reset to COMPLETED download status, UN_UPLOAD and a redo count of
                // 0. The next upload run therefore selects it again with a fresh retry budget.
                // successCount keeps the value counted above in this branch.
                List<ReconciliationDetail> updateDetailList = new ArrayList<>(detailList.size());
                for (ReconciliationDetail detail : detailList) {
                    if (!isNeedSkip(detail)) {
                        //重置下载状态，等待重跑
                        detail.setStatus(TaskStatusEnum.COMPLETED.getId());
                        detail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                        detail.setUploadRedo(0);
                        updateDetailList.add(detail);
                    }
                }
                this.reconciliationDownloadListDetailService.updateAll(updateDetailList);
                downloadListTask.setStatus(TaskStatusEnum.COMPLETED.getId());
            }
        }

        // The flag and success count are saved together with any status reset made above in a
        // single update of the task.
        downloadListTask.setUploadFlag(uploadFlag);
        downloadListTask.setUploadNum(successCount);
        this.reconciliationDownloadTaskService.update(downloadListTask);
        MDC.remove("bankVersion");
        MDC.remove("transDate");
        MDC.remove("type");
        // Ends the context opened in preTask.
        EBContext.destroy();
        return true;
    }


    /**
     * 执行后更新回单明细状态
     */
    public void updateTaskDetailUploadStatus(ReconciliationDetail detail, Integer status) {
        // Every call stamps completeTime, including calls for UPLOAD_PROCESSING and UN_UPLOAD, and
        // saves the whole detail. Fields set just before the call, such as the error message or
        // redo count, are therefore stored in the same update.
        detail.setUploadFlag(status);
        detail.setCompleteTime(LocalDateTime.now());
        this.reconciliationDownloadListDetailService.update(detail);
    }

    @Override
    public void subProcess() {
        logger.info("任务执行器：文件上传");

        // Holds the parent directory of the last deleted file. After the loop it is used to remove
        // that directory.
        String parentPath = "";
        // Counts only details whose upload finished without an exception. The directory cleanup
        // below compares it with the job count.
        int successCount = 0;
        for (ReconciliationDetail detail : jobList) {
            try {
                String bakFile = detail.getBankFilePath();

                File file = FileCommonUtils.getFileByPath(bakFile);
                // The detail is skipped without a status change, so it stays UN_UPLOAD and is not
                // counted as a success. That also keeps the parent directory from being deleted.
                if (!file.exists()) {
                    logger.info("bakFile:{} 回单文件不存在，需要重置回单任务重新下载回单文件", bakFile);
                    isNeedRetryDownload = true;
                    continue;
                }

                // 设置流水上传状态
                updateTaskDetailUploadStatus(detail, UploadStatusEnum.UPLOAD_PROCESSING.getId());
                // doTask records UPLOAD_SUCCESS itself. Any exception it throws lands in the catch
                // below, and the local file is then left in place.
                doTask(detail);

                // 清除本地文件
                File receiptFile = FileCommonUtils.getFileByPath(detail.getBankFilePath());
                if (receiptFile.exists() || !receiptFile.isDirectory()) {
                    boolean isDelete = receiptFile.delete();
                    logger.info("文件是否删除：{}-{}", file.getName(), isDelete);

                    parentPath = receiptFile.getParent();
                }
                // Reached only after the upload and the local file cleanup.
                successCount++;
            } catch (Exception e) {
                // Trace with redoMaxNum 2: count 0 becomes 1 and count 1 becomes 2, both going
                // back to UN_UPLOAD with the error message; count 2 is marked UPLOAD_FAIL. A count
                // above the limit, possible if the configured limit was lowered, is only logged,
                // and the flag stays UPLOAD_PROCESSING.
                int uploadRedo = detail.getUploadRedo();
                if (uploadRedo < redoMaxNum) { // 可补充上传
                    String message = String.format(ResManager.loadKDString("上次失败原因：%s。","ReconciliationUploadTask_7","ebg-receipt-business"), e.getMessage());
                    // Keeps the stored failure message to at most 190 characters.
                    if (message.length() > 190) {
                        message = message.substring(0, 190);
                    }
                    detail.setUploadExpMsg(message);
                    detail.setUploadRedo(uploadRedo+1);
                    detail.setModifytime(LocalDateTime.now());
                    updateTaskDetailUploadStatus(detail, UploadStatusEnum.UN_UPLOAD.getId());
                } else if (uploadRedo == redoMaxNum){ // 达到最大补充上传次数，结束
                    updateTaskDetailUploadStatus(detail, UploadStatusEnum.UPLOAD_FAIL.getId());
                } else {
                    logger.error("ID:{}-账号：{}-文件路径：{}-文件上传异常：{}", detail.getId(), detail.getAccNo(), detail.getBankFilePath(), e.getMessage());
                }
            }
        }

        // The shared directory is removed only when every selected job succeeded and at least one
        // file was deleted. File.delete removes only an empty directory, so if files remain it
        // returns false and that is what gets logged.
        if (jobList.size() > 0 && StringUtils.isNotEmpty(parentPath)) {
            File parentFile = FileCommonUtils.getFileByPath(parentPath);
            // 文件删除
            if (successCount == jobList.size()
                    && parentFile.exists() && parentFile.isDirectory()) {
                boolean isDelete = parentFile.delete();
                logger.info("文件是否删除：{}-{}", parentFile.getName(), isDelete);
            }
        }
    }

    /**
     * Sends one detail's file and marks it UPLOAD_SUCCESS with the returned remote path. Any
     * upload error propagates as ReceiptException so that subProcess can count a retry.
     */
    public void doTask(ReconciliationDetail detail) {
        String uploadedPath = "";
        String customNo = detail.getCustomNo();
        String localRealFilePath = detail.getBankFilePath();
        String fileName = detail.getFileName();
        detail.getAccNo();
        LocalDateUtil.formatDate(detail.getTransDate());
        // 客户号以 JDY 开头的不单独上传文件
        if (!detail.getCustomNo().startsWith("JDY")) {
            try {
                // Two routes: AttachServiceUtil's open-API upload, or a direct multipart POST
                // authenticated by an access token. That token is obtained from an app token, and
                // both are cached per customer.
                if (AttachServiceUtil.isUseOpenApi()) {
                    uploadedPath = AttachServiceUtil
                            .uploadFile(detail.getBankFilePath(), fileName, detail.getAccNo(),
                                    detail.getTransDate());
                } else {
                    // The app token is fetched first and passed in, because getAccessToken sends
                    // it in its request body.
                    String accessToken = getAccessToken(customNo, getAppToken(customNo));

                    StringBuilder requestUrlBuilder = new StringBuilder();
                    requestUrlBuilder.append(AttachServiceUtil.getAttachUrlCangqiong());
                    requestUrlBuilder.append("?access_token=");
                    requestUrlBuilder.append(accessToken);
                    requestUrlBuilder.append("&&appId=").append(AttachServiceUtil.getAppIdCangqiong());
                    requestUrlBuilder.append("&&fId=").append("cas_elecreceipt");

                    // Builds the remote target path from the file name, account number and
                    // transaction date. upload sends it as the "url" form field.
                    String path = AttachServiceUtil.getUploadUrl(fileName, detail.getAccNo(),
                            detail.getTransDate());
                    uploadedPath = upload(requestUrlBuilder.toString(), path,
                            localRealFilePath, fileName);

                }
            } catch (Exception e) {
                logger.error("上传失败-{}-{}", fileName, e.getMessage());
                throw new ReceiptException(e);
            }
            logger.info("文件{}已经上传,返回文件名：{}",
                    localRealFilePath, uploadedPath);
        }
        // For customer numbers starting with "JDY", uploadedPath stays empty, yet the detail is
        // still marked UPLOAD_SUCCESS with a cleared error message.
        detail.setUploadFileName(uploadedPath);
        detail.setUploadExpMsg("");
        updateTaskDetailUploadStatus(detail, UploadStatusEnum.UPLOAD_SUCCESS.getId());
    }

    @Override
    public boolean match() {
        // The task runs only for requests whose type equals the UPLOAD handler type's name.
        return ReconciliationHandlerType.UPLOAD.getName().equals(receiptHandlerRequest.getType());
    }

    /**
     * POSTs the file and its target path as multipart form data and returns the "url" value from
     * the JSON reply. A new HTTP client is created for each call and closed by try-with-resources.
     */
    private String upload(String requestUrl, String path, String localFilePath,
            String fileName) {
        try {
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

                // Chinese characters are cleaned from both the target path and the file name
                // before sending, and the cleaned values are used in the request and in error
                // messages.
                if (FileCommonUtils.isContainChinese(path)) { // 中文编码
                    path = FileCommonUtils.cleanChineseChar(path);
                    fileName = FileCommonUtils.cleanChineseChar(fileName);
                }

                String responseStr;
                HttpPost httpPost = new HttpPost(requestUrl);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // The "file" part carries the file content under the given file name. The "url"
                // text part carries the target path, encoded as UTF-8.
                builder.addBinaryBody("file", FileCommonUtils.getFileByPath(localFilePath),
                        ContentType.MULTIPART_FORM_DATA,
                        fileName);
                ContentType contentType = ContentType
                        .create("multipart/form-data", Charset.forName("UTF-8"));
                builder.addTextBody("url", path, contentType);
                HttpEntity entity = builder.build();
                httpPost.setEntity(entity);
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                responseStr = EntityUtils.toString(responseEntity);
                // An empty response body counts as a failed upload.
                if (EBGStringUtils.isEmpty(responseStr)) {
                    throw new ReceiptException(String.format(ResManager.loadKDString("文件:%s上传失败，苍穹未返回数据。","ReconciliationUploadTask_9","ebg-receipt-business"),
                            path));
                }

                logger.info("上传文件响应报文：" + responseStr);
                JSONObject jsonObject = JSONObject.parseObject(responseStr);
                // 判断状态
                if (!"success".equals(jsonObject.get("status").toString())) {
                    throw new ReceiptException(String.format(ResManager.loadKDString("文件:%1$s上传失败,苍穹返回报文:%2$s","ReconciliationUploadTask_8","ebg-receipt-business"),
                            path, jsonObject.toJSONString()));
                }
                return jsonObject.get("url").toString();
            }
        } catch (Exception e) {
            logger.error("上传文件异常：{}", e.getMessage());
            throw new ReceiptException(String.format(ResManager.loadKDString("上传文件异常：%s。","ReconciliationUploadTask_10","ebg-receipt-business"), e.getMessage()),e);
        }

    }

    /**
     * 上传附件获取accesstoken, 调用此方法前提是已经设置了account id
     */
    private String getAccessToken(String customNo, String appToken) {
        if (EBGStringUtils.isEmpty(appToken)) {
            getAppToken(customNo);
        }

        // The cache key combines customer number, app id and "access_token", so tokens are kept
        // per customer and app. A cached token is reused without any remote call.
        String accessTokenKey = customNo + AttachServiceUtil.getAppIdCangqiong() + "access_token";
        try {
            String accessToken = CosmicCache.get(accessTokenKey);
            // 缓存中没有时重新获取
            if (EBGStringUtils.isEmpty(accessToken)) {
                try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                    HttpPost httpPost = new HttpPost(
                            AttachServiceUtil.getAccessTokenUrlCangqiong());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user", AttachServiceUtil.getUserCangqiong());
                    jsonObject.put("apptoken", appToken);
                    String accountId = AttachServiceUtil.getCosmicAccountId();
                    // The configured account id takes priority, and the id from the current
                    // RequestContext is used only when none is configured.
                    if (Objects.nonNull(accountId)) {
                        jsonObject.put("accountId", accountId);
                    } else {
                        jsonObject.put("accountId", RequestContext.get().getAccountId());
                    }
                    StringEntity entity = new StringEntity(jsonObject.toString());
                    entity.setContentEncoding("utf-8");
                    entity.setContentType("application/json");
                    httpPost.setEntity(entity);
                    // 日志中不输出令牌
                    JSONObject logJson = (JSONObject) jsonObject.clone();
                    logJson.put("apptoken", "******");
                    logger.info("发送请求获取AccessToken-请求报文：" + logJson.toJSONString());
                    logger.info("发送请求获取AccessToken：" + httpPost.getURI());
                    HttpResponse response = httpClient.execute(httpPost);
                    String result = EntityUtils.toString(response.getEntity());
                    JSONObject responseJson = JSONObject.parseObject(result);
                    JSONObject data = (JSONObject) responseJson.get("data");
                    if(data==null){
                        throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回报文没data数据%s。","ReconciliationUploadTask_12","ebg-receipt-business"),result));
                    }
                    accessToken = data.get("access_token").toString();
                    // The token is cached for 30 minutes with putIfAbsent. If another caller
                    // stored a token first, the cache keeps that one, but this call still returns
                    // its own fresh token.
                    CosmicCache.putIfAbsentWithExpire(accessTokenKey, accessToken, 30 * 60,
                            TimeUnit.SECONDS);
                    if (EBGStringUtils.isEmpty(accessToken)) {
                        throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回错误：%s。","ReconciliationUploadTask_11","ebg-receipt-business"),result));
                    }
                } catch (Exception e) {
                    logger.error("getAccessToken-苍穹返回错误：{}", e.getMessage());
                    throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回错误：%s。","ReconciliationUploadTask_11","ebg-receipt-business"), e.getMessage()), e);
                }
            }
            return accessToken;
        } catch (Exception e) {
            logger.error("获取accesstoken异常：{}", e.getMessage());
            throw new ReceiptException(e);
        }
    }

    private String getAppToken(String customNo) {
        // Same caching pattern as the access token, keyed by customer number, app id and
        // "app_token", but with a 60-minute lifetime.
        String appTokenKey = customNo + AttachServiceUtil.getAppIdCangqiong() + "app_token";
        try {
            String appToken = CosmicCache.get(appTokenKey);
            // 缓存中没有时重新获取
            if (EBGStringUtils.isEmpty(appToken)) {
                try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                    HttpPost httpPost = new HttpPost(
                            AttachServiceUtil.getAppTokenUrlCangqiong());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("appId", AttachServiceUtil.getAppIdCangqiong());
                    // The app id and app secret from AttachServiceUtil are sent along with the
                    // account id, which is chosen the same way as for the access token.
                    jsonObject.put("appSecuret", AttachServiceUtil.getAppSecuretCangqiong());
                    String accountId = AttachServiceUtil.getCosmicAccountId();
                    if (Objects.nonNull(accountId)) {
                        jsonObject.put("accountId", accountId);
                    } else {
                        jsonObject.put("accountId", RequestContext.get().getAccountId());
                    }
                    StringEntity entity = new StringEntity(jsonObject.toString());
                    entity.setContentEncoding("utf-8");
                    entity.setContentType("application/json");
                    httpPost.setEntity(entity);
                    // 日志中不输出密钥
                    JSONObject logJson = (JSONObject) jsonObject.clone();
                    logJson.put("appSecuret", "******");
                    logger.info("发送请求获取AppToken-请求报文：" + logJson.toJSONString());
                    logger.info("发送请求获取AppToken：" + httpPost.getURI());
                    HttpResponse response = httpClient.execute(httpPost);
                    String result = EntityUtils.toString(response.getEntity());
                    JSONObject responseJson = JSONObject.parseObject(result);
                    JSONObject data = (JSONObject) responseJson.get("data");
                    if(data==null){
                        throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回报文没data数据，%s。","ReconciliationUploadTask_13","ebg-receipt-business"),responseJson));
                    }
                    appToken = data.get("app_token").toString();
                    CosmicCache.putIfAbsentWithExpire(appTokenKey, appToken, 60, TimeUnit.MINUTES);
                    if (EBGStringUtils.isEmpty(appToken)) {
                        throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回错误：%s。","ReconciliationUploadTask_11","ebg-receipt-business"),result));
                    }
                } catch (Exception e) {
                    // Inner failures become a service exception with the full stack logged. The
                    // outer catch then wraps that exception in ReceiptException.
                    logger.error("获取apptoken-苍穹返回错误：", e);
                    throw EBExceiptionUtil.serviceException(
                            String.format(ResManager.loadKDString("苍穹返回错误：%s。","ReconciliationUploadTask_11","ebg-receipt-business"), e.getMessage()), e);
                }
            }
            return appToken;
        } catch (Exception e) {
            logger.error("获取apptoken异常：{}", e.getMessage());
            throw new ReceiptException(e);
        }
    }

    /**
     * 判断回单明细在重置下载时是否跳过，当前不跳过任何明细
     */
    private boolean isNeedSkip(ReconciliationDetail downloadListDetail) {
        return false;
    }
}
