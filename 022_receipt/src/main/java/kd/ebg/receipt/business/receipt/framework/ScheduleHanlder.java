/*
 * Runs one step of a chain of scheduled receipt jobs: each handler calls preJob, its own
 * subProcess and afterJob, logs the elapsed times, then passes control to the handler set through
 * setNextHandler. Subclasses implement subProcess and use the lookup methods here to read the
 * current tenant's bank versions, logins, accounts, and download or reconciliation tasks in given
 * statuses. Each task or account lookup fetches one bank version's full list once, keeps it in a
 * per-handler map, and filters it by login and account numbers on every call. Repeated calls for
 * different logins under the same version therefore hit the service only once. isNeedExecuteOfBank
 * reads paramsMap to decide whether a bank version takes part in the run.
 */
package kd.ebg.receipt.business.receipt.framework;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.framework.service.bank.BankLoginService;
import kd.ebg.egf.common.framework.service.bank.BankVersionService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.model.bank.login.BankLogin;
import kd.ebg.receipt.business.receipt.entity.ScheduleParameterEnum;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.slf4j.MDC;

/**
 * The caches are plain instance fields with no locking, so any threads that call into the same
 * handler instance share them.
 */
public abstract class ScheduleHanlder {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ScheduleHanlder.class);

    /**
     * Used only inside the monitor log keys, which take the form ebg-receiptSchedule-name-stage.
     */
    protected String name;

    /**
     * Null ends the chain; process() calls this handler only after its own afterJob step.
     */
    protected ScheduleHanlder nextHandler;

    /**
     * Read by isNeedExecuteOfBank under keys from ScheduleParameterEnum, whose values are cast to
     * String as comma-separated bank version lists.
     */
    protected Map<String,Object> paramsMap;

    public ScheduleHanlder(String name) {
        this.name = name;
    }

    /**
     * Returning false skips subProcess, afterJob and every later handler in the chain, though the
     * caches are still cleared.
     */
    public boolean preJob() {
        return true;
    }

    /**
     * process() ignores the returned value, and any Throwable thrown here is caught and dropped
     * without a log entry.
     */
    public boolean afterJob() {
        return true;
    }

    // Caches for one run, keyed by bank version; cleared at the end of process()
    private List<BankListEntity> bankListEntities;
    private List<BankLogin> bankLoginList;
    /**
     * Holds each bank version's full account list across all of its logins;
     * getAcntsListByBankLogin filters it per login on every call.
     */
    private Map<String, List<BankAcnt>> acntListMapByBankLogin;
    /**
     * Tasks in CREATE or COMPLETED status.
     */
    private Map<String, List<DownloadListTask>> downloadListTasksOfDownload;
    /**
     * Tasks in DOWNLOADED or CHECKING status.
     */
    private Map<String, List<DownloadListTask>> downloadListTasksOfIntegrity;
    /**
     * Tasks in CHECKED or MATCHING status.
     */
    private Map<String, List<DownloadListTask>> downloadListTasksOfMatch;
    /**
     * Tasks returned by the un-upload-complete query, fetched with the transDate of the first call
     * for that version.
     */
    private Map<String, List<DownloadListTask>> downloadListTasksOfUpload;
    /**
     * Reconciliation records from the un-upload-complete query, cached with the same first-call
     * transDate rule as the upload tasks.
     */
    private Map<String, List<ReconciliationInfo>> reconciliationTaskListTasksOfUpload;

    /**
     * Loads once per run; the tenant id is read from RequestContext only on the first call, and
     * later calls return the same list.
     */
    public List<BankListEntity> getBankListEntities() {
        if (bankListEntities == null) {
            String customId = RequestContext.get()
                    .getTenantId();
            BankVersionService bankVersionService = BankVersionService.getInstance();
            bankListEntities = bankVersionService.findByCustomId(customId);
        }
        return bankListEntities;
    }

    /**
     * Same lazy pattern as getBankListEntities, using the service's not-deleted logins for the
     * tenant.
     */
    public List<BankLogin> getBankLoginList() {
        if (bankLoginList == null) {
            String customId = RequestContext.get()
                    .getTenantId();
            BankLoginService bankLoginService = BankLoginService.getInstance();
            bankLoginList = bankLoginService.getNotDeleteByCustomId(customId);
        }
        return bankLoginList;
    }

    /**
     * Cache hits and misses both return a new filtered list, so callers can change the result
     * without touching the cached data.
     */
    public List<BankAcnt> getAcntsListByBankLogin(String bankVersionId, String bankLoginId) {
        // The key is the bank version alone; bankLoginId is applied only as a filter, never as
        // part of the key.
        String cacheName = String.format("%s", bankVersionId);
        if (acntListMapByBankLogin != null) {
            if (acntListMapByBankLogin.containsKey(cacheName)) {
                List<BankAcnt> acntList = acntListMapByBankLogin.get(cacheName);
                return acntList.stream().filter(acnt -> Objects.equals(acnt.getBankLoginId(), bankLoginId)).collect(Collectors.toList());
            }
        } else {
            acntListMapByBankLogin = Maps.newHashMapWithExpectedSize(1);
        }
        String customId = RequestContext.get().getTenantId();
        BankAcntService bankAcntService = BankAcntService.getInstance();
        // Fetches every reconciliation account for the version, not just this login's, so that
        // later logins can reuse it.
        List<BankAcnt> bankAcntList = bankAcntService.selectReconciliationByCustomIdAndBankVersion(customId, bankVersionId);
        List<BankAcnt> result = bankAcntList.stream().filter(acnt -> Objects.equals(acnt.getBankLoginId(), bankLoginId)).collect(Collectors.toList());
        // The unfiltered list is stored. For example, if logins L1 and L2 share version V, the
        // call for L1 fetches and caches V's accounts, and the call for L2 only filters the cache.
        acntListMapByBankLogin.put(cacheName, bankAcntList);
        return result;
    }

    public List<DownloadListTask> getDownloadListTasksOfDownload(String bankVersion, String bankLogin, List<BankAcnt> acnts) {
        // The map serves only as a set of account numbers. Collectors.toMap throws
        // IllegalStateException if two accounts carry the same number, and accounts that are null
        // or have empty numbers are left out.
        Map<String, String> accNoMap = acnts.stream()
                .filter(acnt -> acnt != null && EBGStringUtils.isNotEmpty(acnt.getAccNo()))
                .collect(Collectors.toMap(item -> item.getAccNo(), item -> item.getAccNo()));
        String cacheName = String.format("%s", bankVersion);
        if (downloadListTasksOfDownload != null) {
            if (downloadListTasksOfDownload.containsKey(cacheName)) {
                List<DownloadListTask> downloadListTasks = downloadListTasksOfDownload.get(cacheName);
                // A task is kept only if both its account number is among the given accounts and
                // its login matches; an empty acnts list therefore yields an empty result.
                List<DownloadListTask> result = downloadListTasks.stream().filter(task -> accNoMap.containsKey(task.getAccNo()) && task.getBankLoginId().equals(bankLogin)).collect(Collectors.toList());
                return result;
            }
        } else {
            downloadListTasksOfDownload = Maps.newHashMapWithExpectedSize(1);
        }
        // These two statuses select the tasks that the download step picks up.
        List<Integer> statusList = new ArrayList<>(16);
        statusList.add(TaskStatus.CREATE.getId());
        statusList.add(TaskStatus.COMPLETED.getId());
        String customId = RequestContext.get().getTenantId();
        // The service is looked up from the Spring context on every cache miss rather than held in
        // a field.
        DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        List<DownloadListTask> downloadListTasks = downloadTaskService.findByCustomIdAndStatusListAndBankVersion(customId, statusList, bankVersion);
        // The cache holds every task of the version in these statuses, across all logins and
        // accounts.
        downloadListTasksOfDownload.put(cacheName, downloadListTasks);
        return downloadListTasks.stream().filter(task -> accNoMap.containsKey(task.getAccNo()) && task.getBankLoginId().equals(bankLogin)).collect(Collectors.toList());
    }

    /**
     * Same cache-then-filter flow as the download lookup, but over tasks in DOWNLOADED or CHECKING
     * status.
     */
    public List<DownloadListTask> getDownloadListTasksOfIntegrity(String bankVersion, String bankLogin, List<BankAcnt> acnts) {
        Map<String, String> accNoMap = acnts.stream()
                .filter(acnt -> acnt != null && EBGStringUtils.isNotEmpty(acnt.getAccNo()))
                .collect(Collectors.toMap(item -> item.getAccNo(), item -> item.getAccNo()));
        String cacheName = String.format("%s", bankVersion);
        if (downloadListTasksOfIntegrity != null) {
            if (downloadListTasksOfIntegrity.containsKey(cacheName)) {
                List<DownloadListTask> downloadListTasks = downloadListTasksOfIntegrity.get(cacheName);
                return downloadListTasks.stream().filter(task -> accNoMap.containsKey(task.getAccNo()) && task.getBankLoginId().equals(bankLogin)).collect(Collectors.toList());
            }
        } else {
            downloadListTasksOfIntegrity = Maps.newHashMapWithExpectedSize(1);
        }
        String customId = RequestContext.get().getTenantId();
        List<Integer> statusList = new ArrayList<>(16);
        statusList.add(TaskStatus.DOWNLOADED.getId());
        statusList.add(TaskStatus.CHECKING.getId());
        DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        List<DownloadListTask> downloadListTasks = downloadTaskService
                .findByCustomIdAndStatusListAndBankVersion(customId, statusList, bankVersion);
        downloadListTasksOfIntegrity.put(cacheName, downloadListTasks);
        return downloadListTasks.stream().filter(task -> accNoMap.containsKey(task.getAccNo()) && task.getBankLoginId().equals(bankLogin)).collect(Collectors.toList());
    }

    /**
     * Same cache-then-filter flow, over tasks in CHECKED or MATCHING status.
     */
    public List<DownloadListTask> getDownloadListTasksOfMatch(String bankVersion, String bankLogin, List<BankAcnt> acnts) {
        Map<String, String> accNoMap = acnts.stream()
                .filter(acnt -> acnt != null && EBGStringUtils.isNotEmpty(acnt.getAccNo()))
                .collect(Collectors.toMap(item -> item.getAccNo(), item -> item.getAccNo()));
        String cacheName = String.format("%s", bankVersion);
        if (downloadListTasksOfMatch != null) {
            if (downloadListTasksOfMatch.containsKey(cacheName)) {
                List<DownloadListTask> downloadListTasks = downloadListTasksOfMatch.get(cacheName);
                return downloadListTasks.stream().filter(task -> accNoMap.containsKey(task.getAccNo()) && task.getBankLoginId().equals(bankLogin)).collect(Collectors.toList());
            }
        } else {
            downloadListTasksOfMatch = Maps.newHashMapWithExpectedSize(1);
        }
        String customId = RequestContext.get().getTenantId();
        List<Integer> statusList = new ArrayList<>(16);
        statusList.add(TaskStatus.CHECKED.getId());
        statusList.add(TaskStatus.MATCHING.getId());
        DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        List<DownloadListTask> downloadListTasks = downloadTaskService.findByCustomIdAndStatusListAndBankVersion(customId, statusList, bankVersion);
        downloadListTasksOfMatch.put(cacheName, downloadListTasks);
        return downloadListTasks.stream().filter(task -> accNoMap.containsKey(task.getAccNo()) && task.getBankLoginId().equals(bankLogin)).collect(Collectors.toList());
    }

    /**
     * transDate reaches the service only on a cache miss. A later call for the same version with
     * another date gets the list cached under the first call's date.
     */
    public List<DownloadListTask> getDownloadListTasksOfUpload(String bankVersion, String bankLoginId, LocalDate transDate, List<BankAcnt> acnts) {
        Map<String, String> accNoMap = acnts.stream()
                .filter(acnt -> acnt != null && EBGStringUtils.isNotEmpty(acnt.getAccNo()))
                .collect(Collectors.toMap(item -> item.getAccNo(), item -> item.getAccNo()));
        String cacheName = String.format("%s", bankVersion);
        if (downloadListTasksOfUpload != null) {
            if (downloadListTasksOfUpload.containsKey(cacheName)) {
                List<DownloadListTask> downloadListTasks = downloadListTasksOfUpload.get(cacheName);
                // Unlike the status-based lookups, the login comparison here uses Objects.equals,
                // so a null login id on either side compares without throwing.
                return downloadListTasks.stream().filter(task -> accNoMap.containsKey(task.getAccNo()) && Objects.equals(task.getBankLoginId(), bankLoginId)).collect(Collectors.toList());
            }
        } else {
            downloadListTasksOfUpload = Maps.newHashMapWithExpectedSize(1);
        }
        String customId = RequestContext.get().getTenantId();
        DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        List<DownloadListTask> downloadListTasks = downloadTaskService.findUnUploadCompleteTaskByBankAndCustomId(customId, bankVersion, transDate, null);
        downloadListTasksOfUpload.put(cacheName, downloadListTasks);
        return downloadListTasks.stream().filter(task -> accNoMap.containsKey(task.getAccNo()) && Objects.equals(task.getBankLoginId(), bankLoginId)).collect(Collectors.toList());
    }

    /**
     * isAccNoOfReconciliationByBank chooses the filter: when true, a record must match both login
     * and account number; when false, only the login counts and acnts serves only to build the
     * unused number map.
     */
    public List<ReconciliationInfo> getReconciliationListTasksOfUpload(String bankVersion, String bankLoginId, LocalDate transDate, List<BankAcnt> acnts, boolean isAccNoOfReconciliationByBank) {
        Map<String, String> accNoMap = acnts.stream()
                .filter(acnt -> acnt != null && EBGStringUtils.isNotEmpty(acnt.getAccNo()))
                .collect(Collectors.toMap(item -> item.getAccNo(), item -> item.getAccNo()));
        String cacheName = String.format("%s", bankVersion);
        if (reconciliationTaskListTasksOfUpload != null) {
            if (reconciliationTaskListTasksOfUpload.containsKey(cacheName)) {
                List<ReconciliationInfo> downloadListTasks = reconciliationTaskListTasksOfUpload.get(cacheName);
                List<ReconciliationInfo> result;
                // The same two-way filter runs on a cache hit and after a fresh fetch, so both
                // paths give equal results for equal arguments.
                if (isAccNoOfReconciliationByBank) {
                    result = downloadListTasks.stream().filter(task -> accNoMap.containsKey(task.getAccNo()) && Objects.equals(task.getBankLoginId(), bankLoginId)).collect(Collectors.toList());
                } else {
                    result = downloadListTasks.stream().filter(task -> Objects.equals(task.getBankLoginId(), bankLoginId)).collect(Collectors.toList());
                }
                return result;
            }
        } else {
            reconciliationTaskListTasksOfUpload = Maps.newHashMapWithExpectedSize(1);
        }
        String customId = RequestContext.get().getTenantId();
        ReconciliationDownloadTaskService reconciliationDownloadTaskService = SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);
        List<ReconciliationInfo> downloadListTasks = reconciliationDownloadTaskService.findUnUploadCompleteTaskByBankVersionAndCustomId(customId, bankVersion, transDate, null);
        reconciliationTaskListTasksOfUpload.put(cacheName, downloadListTasks);
        List<ReconciliationInfo> result;
        if (isAccNoOfReconciliationByBank) {
            result = downloadListTasks.stream().filter(task -> accNoMap.containsKey(task.getAccNo()) && Objects.equals(task.getBankLoginId(), bankLoginId)).collect(Collectors.toList());
        } else {
            result = downloadListTasks.stream().filter(task -> Objects.equals(task.getBankLoginId(), bankLoginId)).collect(Collectors.toList());
        }
        return result;
    }

    /**
     * Runs this handler and then, nested inside the same call, the rest of the chain; the whole
     * chain runs on the caller's thread, one handler after another.
     */
    public void process() {
        long startTime = System.currentTimeMillis();

        try {
            // Returning false here stops the chain at this handler.
            if (preJob()) {
                try {
                    long preJobEndTime = System.currentTimeMillis();
                    logger.monitorInfo("ebg-receiptSchedule-{}-preJob：{} ms", name, (preJobEndTime - startTime));
                    // A Throwable thrown here is caught and logged, so afterJob and the next
                    // handler still run after subProcess fails.
                    subProcess();
                } catch (Throwable e) {
                    logger.monitorError("ebg-receiptSchedule-" + name + "-subProcess:error" + e.getMessage(), e);
                }
                // Each logged time is measured from startTime, so the subProcess and afterJob
                // figures are cumulative and include preJob time.
                try {
                    long subProcessEndTime = System.currentTimeMillis();
                    logger.monitorInfo("ebg-receiptSchedule-{}-subProcess：{} ms", name, (subProcessEndTime - startTime));
                    afterJob();
                    long afterJobEndTime = System.currentTimeMillis();
                    logger.monitorInfo("ebg-receiptSchedule-{}-afterJob：{} ms", name, (afterJobEndTime - startTime));
                } catch (Throwable e) {
                }
                // Each handler calls the next from within its own process(), so a chain of n
                // handlers nests n calls deep.
                if (nextHandler != null) {
                    nextHandler.process();
                }
            }
        } finally {
            // The finally block runs only after every later handler has returned, so this
            // handler's caches stay in memory for the whole rest of the chain. The next run then
            // reloads fresh data.
            acntListMapByBankLogin = null;
            bankListEntities = null;
            bankLoginList = null;
            downloadListTasksOfDownload = null;
            downloadListTasksOfIntegrity = null;
            downloadListTasksOfMatch = null;
            downloadListTasksOfUpload = null;
            reconciliationTaskListTasksOfUpload = null;
        }
        // The total includes the time of all later handlers. It is not logged if preJob or a later
        // handler throws, since only subProcess and afterJob failures are caught.
        long endTime = System.currentTimeMillis();
        logger.monitorInfo("ebg-receiptSchedule-{}-total：{} ms", name, (endTime - startTime));
    }

    /**
     * Does the handler's actual work; a Throwable thrown from it is logged by process() and does
     * not stop the chain.
     */
    public abstract void subProcess();

    public void setNextHandler(ScheduleHanlder handler) {
        this.nextHandler = handler;
    }

    /**
     * The SLF4J MDC value is bound to the current thread and stays there until it is removed or
     * overwritten, so it tags every later log entry on that thread.
     */
    public void MDC_Schedule() {
        MDC.put("schedule", "true");
    }

    public Map<String,Object> getParamsMap() {
        return paramsMap;
    }

    /**
     * Should be set before process() runs if subclasses call isNeedExecuteOfBank, which otherwise
     * falls back to true.
     */
    public void setParamsMap(Map<String,Object> paramsMap) {
        this.paramsMap = paramsMap;
    }

    /**
     * Decides inclusion from two comma-separated lists. For example, with the execute list "A,B",
     * version "B" gives true and "C" gives false; with only the un-execute list "A", version "A"
     * gives false and "C" gives true.
     */
    public boolean isNeedExecuteOfBank(String bankVersion){
        try {
            String executeBankVersions = (String)paramsMap.get(ScheduleParameterEnum.EXECUTE_BANK_VERSION.getName());
            String unExecuteBankVersions = (String)paramsMap.get(ScheduleParameterEnum.UN_EXECUTE_BANK_VERSION.getName());
            String split_char = ",";
            // A non-empty execute list decides alone, and the un-execute list is then never read.
            // The split does not trim, so "A, B" yields the entry " B", which does not match "B".
            if(EBGStringUtils.isNotEmpty(executeBankVersions)){
                String [] bankVersions = executeBankVersions.split(split_char);
                List<String> bankVersionList = Arrays.asList(bankVersions);
                if(bankVersionList.contains(bankVersion)){
                    return true;
                }else {
                    return false;
                }
            }
            if(EBGStringUtils.isNotEmpty(unExecuteBankVersions)) {
                String[] bankVersions = unExecuteBankVersions.split(split_char);
                List<String> bankVersionList = Arrays.asList(bankVersions);
                if (bankVersionList.contains(bankVersion)) {
                    return false;
                }else{
                    return true;
                }
            }
        }catch (Throwable e){
            // A null paramsMap or a non-String parameter value raises an exception here that is
            // logged, and the method then falls through to return true.
            logger.monitorError("isNeedExecuteOfBank:error" + e.getMessage(), e);
        }
        // Reached when both lists are empty or missing, or after an error, so a bank version is
        // included by default.
        return true;
    }
}
