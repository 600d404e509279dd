/*
 * Supports the receipt download flow in four ways. It picks which accounts still need a download
 * task, and it keeps the per-day receipt summary record in step with task and file counts. It also
 * checks for transaction-detail sync records, and it re-derives receipt match numbers so that
 * receipts which uploaded but did not match can be linked to transaction details. Services are
 * fetched from singletons or the Spring context on each call, not held in fields.
 * handleReceiptInfo and againInstallReceiptNo first obtain an FEPAccess, skip their work when it
 * is null, and release it in finally.
 */
package kd.ebg.receipt.common.framework.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.ebg.egf.common.cache.CosmicConstants;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.lock.FEPAccess;
import kd.ebg.egf.common.framework.lock.FEPAccessUtil;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.framework.service.bank.BankLoginService;
import kd.ebg.egf.common.framework.service.bank.BankVersionService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.match.MatchRule;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoService;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.DetailSyncRecord;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.receipt.EBCReceiptInfo;
import kd.ebg.receipt.common.model.receipt.ReceiptJson;
import kd.ebg.receipt.common.model.repository.DetailInfoRepository;
import kd.ebg.receipt.common.model.repository.DetailSyncRecordRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class ReceiptCommonAipUtil {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptCommonAipUtil.class);

    public BankVersionService getBankVersionService() {
        return BankVersionService.getInstance();
    }

    public BankLoginService getBankLoginService() {
        return BankLoginService.getInstance();
    }

    /**
     * Each of these getters looks up the bean or singleton on every call, so nothing is cached on
     * the instance.
     */
    public DetailInfoRepository getDetailInfoRepository() {
        return SpringContextUtil.getBean(DetailInfoRepository.class);
    }

    public DownloadTaskService getDownloadTaskService() {
        return SpringContextUtil.getBean(DownloadTaskService.class);
    }

    public DownloadListDetailService getDownloadListDetailService() {
        return SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    public BankAcntService getBankAcntService() {
        return BankAcntService.getInstance();
    }

    /**
     * @description 获取需要创建下载回单任务的账户列表
     */
    public List<BankAcnt> getNeedCreateTaskBankAcntList(String bankVersionId, String bankLoginId, LocalDate transDate) {

        // The result is the accounts with reconciliation for the version and login whose
        // hasReceipt is true and whose custom id equals the context's, minus any account number
        // that already has a task for that version, date and custom id. For example, if A, B and C
        // are eligible and a task exists for B, the method returns A and C. The elapsed time is
        // logged through monitorInfo.
        long startTime = System.currentTimeMillis();

        // EBContext must already be set by the caller. This custom id filters both the accounts
        // and the existing tasks.
        String customID = EBContext.getContext().getCustomID();

        // 银行账号列表
        List<BankAcnt> bankAcntList = this.getBankAcntService().findByBankVersionIdAndBankLoginIdAndHasReconciliation(bankVersionId, bankLoginId, true);

        // 指定租户下，需要下载回单的账户列表
        List<BankAcnt> receiptAccountList = bankAcntList.stream()
                .filter(item -> item.getHasReceipt().booleanValue())
                .filter(item -> Objects.equals(customID, item.getCustomID()))
                .collect(Collectors.toList());

        //查询已经存在的任务
        List<DownloadListTask> receiptDownloadTaskEntityList = this.getDownloadTaskService().findByBankVersionIDAndTransDateAndCustomId(bankVersionId, transDate, customID);

        //已经存在任务的银行账号列表
        List<String> exitTaskOfbankAcntList = receiptDownloadTaskEntityList.stream().map(item -> item.getAccNo()).collect(Collectors.toList());

        // 去掉已经存在任务的账户
        List<BankAcnt> needCreateTaskBankAcntList = receiptAccountList.stream().filter(item -> !exitTaskOfbankAcntList.contains(item.getAccNo())).collect(Collectors.toList());

        long endTime = System.currentTimeMillis();
        logger.monitorInfo("ebg-getNeedCreateTaskBankAcntList：{} ms",endTime-startTime);

        return needCreateTaskBankAcntList;
    }

    public static void handleReceiptInfo(String customId, String bankVersionId, String requestSeqID, LocalDate transDate) {
        // Passes updTaskNum as false, so a summary record created here starts with a task count of
        // zero.
        handleReceiptInfo(customId, bankVersionId, requestSeqID, transDate, false);
    }

    /**
     * 处理回单状态
     */
    public static void handleReceiptInfo(String customId, String bankVersionId, String requestSeqID, LocalDate transDate, boolean updTaskNum) {
        // Creates or refreshes the summary record for one custom id, bank version and transaction
        // date. The account count is read before the context and the access are set up. All counts
        // are re-queried on each call, so the record is overwritten with current totals rather
        // than incremented.
        BankAcntService bankAcntService = BankAcntService.getInstance();
        int receiptAcntCount = bankAcntService.selectReconciliationByCustomIdAndBankVersion(customId, bankVersionId).size();
        EBCReceiptInfoService ebcReceiptInfoService = SpringContextUtil.getBean(EBCReceiptInfoService.class);
        DownloadTaskService receiptDownloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);


        // When no context exists, one is built from the arguments and destroyed afterwards on both
        // exit paths. A context that the caller already set is left in place.
        boolean isCreateEBContext = false;
        if (EBContext.getContext() == null) {
            EBContext ebContext = EBContext.builder().customID(customId).bankVersionID(bankVersionId).build();
            EBContext.setContext(ebContext);
            isCreateEBContext = true;
        }
        // The bank version id is passed as both arguments. A null result means the summary record
        // is not read or written.
        FEPAccess access = FEPAccessUtil.access(bankVersionId, bankVersionId);
        if (Objects.nonNull(access)) {
            try {
                EBCReceiptInfo ebcReceiptInfo = ebcReceiptInfoService.findByCustomIdAndTransDateAndBankVersionId(customId, transDate, bankVersionId);
                int taskNum = receiptDownloadTaskService.countTaskNumByBankVersionIDAndTransDateAndCustomId(bankVersionId, transDate, customId);
                // A new record gets completion flag 0 and file count 0, and its batch number is
                // the request sequence id. Its task count is the queried count only when
                // updTaskNum is set.
                if (ebcReceiptInfo == null) {
                    ebcReceiptInfo = new EBCReceiptInfo();
                    ebcReceiptInfo.setBatchNo(requestSeqID);
                    ebcReceiptInfo.setEbcTransDate(transDate);
                    ebcReceiptInfo.setBankVersionId(bankVersionId);
                    ebcReceiptInfo.setReceiptAcntNum(receiptAcntCount);
                    if (updTaskNum) {
                        ebcReceiptInfo.setTaskNum(taskNum);
                    } else {
                        ebcReceiptInfo.setTaskNum(0);
                    }
                    ebcReceiptInfo.setFileNum(0);
                    ebcReceiptInfo.setCustomNo(customId);
                    ebcReceiptInfo.setModifytime(LocalDateTime.now());
                    //设置为未完成
                    ebcReceiptInfo.setCompeletedFlag(0);
                    ebcReceiptInfoService.save(ebcReceiptInfo);
                } else {
                    ebcReceiptInfo.setReceiptAcntNum(receiptAcntCount);
                    ebcReceiptInfo.setModifytime(LocalDateTime.now());
                    DownloadListDetailService downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
                    // For an existing record, the task count is always refreshed. The flag becomes
                    // 1 only when the finished count equals the total. For example, 5 tasks with 5
                    // finished gives 1, and 5 with 4 gives 0; 0 tasks with 0 finished also gives
                    // 1.
                    int finishTasks = receiptDownloadTaskService.countFinishTaskNumByBankVersionIDAndTransDateAndCustomId(bankVersionId,
                            transDate, customId);
                    ebcReceiptInfo.setTaskNum(taskNum);
                    if (finishTasks != taskNum) {
                        ebcReceiptInfo.setCompeletedFlag(0);
                    } else {
                        ebcReceiptInfo.setCompeletedFlag(1);
                    }
                    int fileNum = downloadListDetailService.countDetailByCustomerBankAndTransDate(customId, bankVersionId, transDate);

                    ebcReceiptInfo.setFileNum(fileNum);
                    ebcReceiptInfoService.update(ebcReceiptInfo);
                }

            } catch (Throwable e) {
                // Any Throwable inside the guarded section is logged and not rethrown. The finally
                // block still releases the access and removes any context created above.
                logger.monitorError("handleReceiptInfo#error:", e);
            } finally {
                access.release();
                if (isCreateEBContext) {
                    EBContext.destroy();
                }
            }
        } else if (isCreateEBContext) {
            // Without the access, a context created above still has to be destroyed here.
            EBContext.destroy();
        }
    }

    /**
     * 判断该账户在交易日期是否有交易明细同步记录
     */
    public static boolean isPullRecordByCustomIdTransDateAndAccNo(String customID, LocalDate transDate, String accNo) {
        // The same date is passed as both start and end, so only that single day is checked. Any
        // exception, including a failed bean lookup, is logged and yields false.
        try {
            DetailSyncRecordRepository detailSyncRecordRepository = SpringContextUtil.getBean(DetailSyncRecordRepository.class);
            List<DetailSyncRecord> records = detailSyncRecordRepository.findByCustomIDAndAccNoAndSyncDateBetween(customID, accNo, transDate, transDate);
            return records.size() > 0;
        } catch (Exception e) {
            logger.info("查询交易明细同步记录异常：{}", e.getMessage());
            logger.error("查询交易明细同步记录异常：", e);
            return false;
        }
    }


    /**
     * 重新计算回单号 并更新回单记录
     */
    public void againInstallReceiptNo(String bankVersion) {

        // The method does nothing unless the receipt format for this bank version is a file.
        if (!RequestContextUtils.receiptFormatIsFile(bankVersion)) {
            return;
        }
        EBCReceiptInfoJsonService receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
        // The tenant id from the request context is used as the custom id in the queries below.
        String customId = RequestContext.get().getTenantId();

        // The window runs from three months ago up to yesterday, so today's receipts are not
        // reprocessed.
        LocalDate startTransDate = LocalDate.now().minusMonths(3);
        LocalDate endTransDate = LocalDate.now().minusDays(1);

        // The access is keyed by the bank version plus the fixed text updateReceiptNo. When it is
        // null, the whole method is skipped.
        FEPAccess access = FEPAccessUtil.access(bankVersion, "updateReceiptNo");
        if (Objects.nonNull(access)) {
            try {
                // 之前回单明细列表 用于撞期的时候避免重复的目标回单号
                List<DownloadListDetail> downloadListDetailList = getDownloadListDetailService().findByCustomIdAndBankVersionAndBetweenTransDate(customId, bankVersion, startTransDate, endTransDate);
                // Maps every existing detail number in the window to its record id, and a repeated
                // number keeps the last record read. Newly computed numbers are checked against
                // this map for collisions.
                Map<String, Long> detailNoMap = Maps.newHashMapWithExpectedSize(1);
                for (DownloadListDetail downloadListDetail : downloadListDetailList) {
                    String detailNo = downloadListDetail.getDetailNo();
                    detailNoMap.put(detailNo, downloadListDetail.getId());
                }
                // Counts the suffixes already handed out for each base number during this run.
                Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(1);


                // 上传成功但未匹配的回单明细
                List<DownloadListDetail> needHandReceiptList = downloadListDetailList.stream().filter(o -> o.getAccNo() != null
                        && o.getBankLoginId() != null
                        && o.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()
                        && o.getMatchFlag() == MatchStatusEnum.FAIL.getId()
                        && o.getStatus() == TaskStatusEnum.FINISH.getId()).collect(Collectors.toList());


                // result key:accNo-transDate
                Map<String, List<DownloadListDetail>> receiptListGroupByAccAndTransDateMap = Maps.newHashMapWithExpectedSize(16);
                // Groups the candidates by account and formatted transaction date, and recomputes
                // each record's detail number on the way.
                for (DownloadListDetail detail : needHandReceiptList) {
                    String accNo = detail.getAccNo();
                    LocalDate transDate = detail.getTransDate();
                    final String fileFormat = "%s-%s";
                    String dateStr = LocalDateUtil.formatDate(transDate);
                    String key = String.format(fileFormat, accNo, dateStr);
                    List<DownloadListDetail> receiptListGroupList = new ArrayList<>(16);
                    if (receiptListGroupByAccAndTransDateMap.containsKey(key)) {
                        receiptListGroupList = receiptListGroupByAccAndTransDateMap.get(key);
                    }
                    long fid = detail.getId();
                    String fileName = detail.getFileName();
                    // 重新计算明细编号
                    ReceiptJson receiptInfoJson = receiptInfoJsonService.findByDetailId(fid);
                    String receiptJson = "";
                    if (receiptInfoJson != null) {
                        receiptJson = receiptInfoJson.getJson();
                    }
                    if (StringUtils.isEmpty(receiptJson)) {
                        // 重新解析回单报文
                        receiptJson = installReceiptJsonByFileName(bankVersion, fileName, accNo, transDate);
                    }

                    String fixAccount = accNo;
                    // For the ABC_DC bank version, the account number is reshaped by
                    // fixAccNoTo15Or19 before the match number is built. Other versions use the
                    // account as stored.
                    if (Objects.equals(bankVersion, "ABC_DC")) {
                        fixAccount = fixAccNoTo15Or19(fixAccount);
                    }
                    String detailNo = MatchRule.getInstance().getReceiptMatchNo(fixAccount, LocalDateUtil.formatDate(transDate), receiptJson);

                    // 与其他回单记录的明细编号重复时加序号
                    if (detailNoMap.containsKey(detailNo)) {
                        Long id = detailNoMap.get(detailNo);
                        if (id != detail.getId()) {
                            logger.monitorInfo("exits replace record of detailNo：{}", detailNo);
                            if (countMap.containsKey(detailNo)) {
                                int recount = countMap.get(detailNo);
                                recount++;
                                countMap.put(detailNo, recount);
                                detailNo = detailNo + "-" + String.format("%04d", recount);
                            } else {
                                countMap.put(detailNo, 1);
                                detailNo = detailNo + "-" + String.format("%04d", 1);
                            }
                        }
                    }

                    // The new number is set only on the in-memory record. It is persisted later
                    // only if the record becomes matched.
                    detail.setDetailNo(detailNo);
                    receiptListGroupList.add(detail);
                    receiptListGroupByAccAndTransDateMap.put(key, receiptListGroupList);
                }


                //查询  几天以内的交易明细
                Map<String, DetailInfo> yesterdayDetailInfoMap = selectDetailNoByBankVersionAndTransDate(bankVersion, startTransDate.minusDays(1), endTransDate);

                //更新的回单明细列表
                List<DownloadListDetail> updateReceiptDetailList = new ArrayList<>(1);
                // 删除的回单序列化列表
                List<String> deleteReceiptInfoJsonIds = new ArrayList<>(1);
                // 更新的交易明细列表
                List<DetailInfo> updateTransInfos = new ArrayList<>(1);
                for (Map.Entry<String, List<DownloadListDetail>> entry : receiptListGroupByAccAndTransDateMap.entrySet()) {
                    String key = entry.getKey();
                    List<DownloadListDetail> detailList = entry.getValue();

                    if (StringUtils.isNotEmpty(key)) {
                        // Only keys that split on "-" into exactly two parts are processed. The
                        // second part is parsed back into the transaction date.
                        String[] strings = key.split("-");
                        if (strings.length == 2) {
                            String accNo = strings[0];
                            String transDateStr = strings[1];
                            LocalDate transDate = LocalDateUtil.parserDate(transDateStr);
                            String yesterdayDateStr = LocalDateUtil.formatDate(transDate.minusDays(1));

                            // 查询该账户对应日期的交易明细是否存在
                            // 需要把上一天的都查出来
                            for (DownloadListDetail detail : detailList) {
                                String detailNo = detail.getDetailNo();
                                // 回单号中的日期换成前一天
                                String againReceiptNo = detailNo.replace(String.format("-%s-", transDateStr), String.format("-%s-", yesterdayDateStr));

                                boolean isDailyCut = yesterdayDetailInfoMap.containsKey(againReceiptNo);
                                if (isDailyCut) {
                                    detailNo = againReceiptNo;
                                }

                                // 日切：按前一天日期的回单号也能匹配到交易明细
                                if (yesterdayDetailInfoMap.containsKey(detailNo) || isDailyCut) {
                                    DetailInfo detailInfo = yesterdayDetailInfoMap.get(detailNo);
                                    if (isDailyCut) {
                                        if (detailInfo == null) {
                                            detailInfo = yesterdayDetailInfoMap.get(againReceiptNo);

                                        }
                                    }
                                    // 更新交易明细 和 下载的回单明细
                                    detail.setDetailId(detailInfo.getId());
                                    detail.setMatchFlag(MatchStatusEnum.SUCCESS.getId());

                                    try {
                                        // Matched receipts are queued for update, and their stored
                                        // JSON is queued for deletion under the record id as a
                                        // string.
                                        updateReceiptDetailList.add(detail);
                                        logger.info("修改匹配规则-回单记录id:{}-accNo:{}-回单日期：{} 匹配交易明细成功 删除回单报文", detail.getId(), detail.getAccNo(), detail.getTransDate());
                                        deleteReceiptInfoJsonIds.add(Long.toString(detail.getId()));
                                    } catch (Exception e) {
                                        logger.monitorError("edit only record error：", e);
                                    }
                                    // Only in the daily-cut case is the transaction detail's
                                    // receipt number overwritten, using the receipt's own detail
                                    // number, which still holds the original date. After this,
                                    // both carry the same number.
                                    if (isDailyCut) {
                                        logger.monitorInfo("edit only record of detail_no：" + detail.getDetailNo());
                                        detailInfo.setReceiptNo(detail.getDetailNo());
                                        updateTransInfos.add(detailInfo);
                                    }
                                }
                            }
                        }

                    }

                }

                // The three batch writes run only after every group has been processed:
                // transaction details first, then receipt records, then JSON deletions.
                this.getDetailInfoRepository().updateBatchReceiptNo(updateTransInfos);
                this.getDownloadListDetailService().updateAll(updateReceiptDetailList);
                receiptInfoJsonService.deleteBatchByDetailId(deleteReceiptInfoJsonIds);
            } catch (Throwable ex) {
                // Any failure during computation or in the batch writes is logged here and not
                // rethrown, and the access is still released.
                logger.monitorError("againInstallReceiptNo error" + ex.getMessage(), ex);
            } finally {
                access.release();
            }
        }


    }

    /**
     * Reads the receipt file through the parser registered for the bank version and file name. It
     * then builds a JSON object under the six default match-rule keys, in key order: account,
     * oppAccNo, formatted date, amount, cdFlag and receipt number.
     */
    public String installReceiptJsonByFileName(String bankVersion, String fileName, String accNo, LocalDate transDate) {
        FileParserRegister fileParserRegister = SpringContextUtil.getBean(FileParserRegister.class);
        IFileInfo iFileInfo = fileParserRegister.getFileInfo(bankVersion, fileName);
        String transDateStr = LocalDateUtil.formatDate(transDate);
        String amount = iFileInfo.getAmount();
        String cdFlag = iFileInfo.getCdFlag();
        String receiptNo = iFileInfo.getReceiptNo();
        String oppAccNo = iFileInfo.getOppAccNo();
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], accNo);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], oppAccNo);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], transDateStr);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], amount);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], cdFlag);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], receiptNo);

        return jsonObject.toJSONString();
    }

    /**
     * Length is measured on the trimmed value. At 19 characters the untrimmed input is returned;
     * at 21 the first two characters are dropped. Any other length keeps the last 15, so an
     * 18-character value loses its first three and a 10-character value comes back trimmed but
     * otherwise unchanged. A null input returns null.
     */
    public static String fixAccNoTo15Or19(String accNo) {
        String retAccNo = null;
        if (null != accNo) {
            // 19位保持不变，21位去掉前两位，其余从后面截取15位
            String trimmedAccNo = accNo.trim();
            if (trimmedAccNo.length() == 19) {
                retAccNo = accNo;
            } else if (trimmedAccNo.length() == 21) {
                retAccNo = trimmedAccNo.substring(2);
            } else {
                retAccNo = getLastNString(trimmedAccNo, 15);
            }
        }
        return retAccNo;
    }

    /**
     * Returns the input unchanged when it is no longer than count. Otherwise it returns the final
     * count characters.
     */
    private static String getLastNString(String accNo, int count) {
        String result = accNo;
        if (accNo.length() > count) {
            int startIndex = accNo.length() - count;
            result = accNo.substring(startIndex);
        }
        return result;
    }

    public Map<String, DetailInfo> selectDetailNoByBankVersionAndTransDate(String bankVersionId, LocalDate startDate, LocalDate endDate) {
        DetailInfoRepository detailInfoRepository = SpringContextUtil.getBean(DetailInfoRepository.class);
        List<DetailInfo> detailInfoList = detailInfoRepository.findByBankVersionIDAndTransDateBetween(bankVersionId, startDate, endDate);
        // Keyed by receipt number. Details that share a number overwrite each other, so the last
        // one in list order wins. A null receipt number becomes a null key, which HashMap accepts.
        Map<String, DetailInfo> detailInfoMap = Maps.newHashMapWithExpectedSize(detailInfoList.size());
        detailInfoList.forEach(o -> detailInfoMap.put(o.getReceiptNo(),o));
        return detailInfoMap;
    }
}
