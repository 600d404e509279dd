/*
 * Simulates a bank version for the receipt runs: every name in its metadata comes from
 * versionId(), so the two nested subclasses register the same handles under TSU_DC and OFF_DC.
 * While a task is PROCESSING, FetchList turns the account's entries in RECEIPTS into detail rows
 * named by fileName. Later, while the task is DOWNLOADING, Download reads back the detail rows
 * stored under the task id and writes one small file per row. It writes them into the backup
 * folder of the version, account and trans date. RECEIPTS is static, so tests fill it before a run
 * and every instance and subclass reads the same map.
 */
package kd.ebg.receipt.banks.tst.dc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import kd.ebg.egf.common.cache.CosmicConstants;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Test-only bank plug-in (version TST_DC, plus TSU_DC and OFF_DC sharing its handles), registered
 * in the test META-INF/services like a bank module. Its "bank" is {@link #RECEIPTS}: account ->
 * receipts {serial, amount, debit/credit}; the fetch handle lists them, the download handle writes
 * their files into the backup folder; receipt queries are answered from the stored receipts.
 */
public class TstDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Keyed by account number; each array is read by index as {serial, amount, cdFlag}, so it
     * needs at least three elements.
     */
    public static final Map<String, List<String[]>> RECEIPTS = new ConcurrentHashMap<>();

    /**
     * Overridden by each subclass; the bank name, version id, short name and version name below
     * all derive from it.
     */
    protected String versionId() {
        return "TST_DC";
    }

    @Override
    public void metaDataInit() {
        setBankName("Test bank " + versionId());
        setBankVersionID(versionId());
        // Takes the first three characters, e.g. "TST" for TST_DC and "OFF" for OFF_DC; an id
        // shorter than three characters would throw here.
        setBankShortName(versionId().substring(0, 3));
        setBankVersionName("Test bank " + versionId());
        setDescription("Test bank");
        setKeyNames(Lists.newArrayList("Test bank"));
    }

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // FetchList and Download are chosen per task by their match on the task status;
        // FileReceiptImpl answers receipt queries from stored rows.
        return Lists.newArrayList(FetchList.class, Download.class, FileReceiptImpl.class);
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        Map<String, String> rule = Maps.newHashMap();
        for (String key : CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY) {
            rule.put(key, key);
        }
        Map<String, Map<String, String>> result = Maps.newHashMap();
        result.put("receipt_default", rule);
        return result;
    }

    public static class TsuDcMetaDataImpl extends TstDcMetaDataImpl {
        @Override
        protected String versionId() {
            return "TSU_DC";
        }
    }

    public static class OffDcMetaDataImpl extends TstDcMetaDataImpl {
        @Override
        protected String versionId() {
            return "OFF_DC";
        }
    }

    /**
     * Joins account, formatted trans date and serial, e.g. account 6001 and serial N1 give
     * "6001_<date>_N1.pdf"; Download later writes a file under exactly this name.
     */
    static String fileName(BankReceiptHandleRequest request, String serial) {
        return request.getAccNo() + "_" + LocalDateUtil.formatDate(request.getTransDate()) + "_" + serial + ".pdf";
    }

    public static class FetchList extends AbstractBankReceiptHandleImpl {
        @Override
        public boolean match(BankReceiptHandleRequest request) {
            // Only tasks in the PROCESSING state are listed here; DOWNLOADING tasks go to
            // Download.
            return request.getTaskStatus() == TaskStatus.PROCESSING.getId();
        }

        @Override
        public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
            List<DownloadListDetail> details = new ArrayList<>();
            // An account with no entry yields an empty list, and the step still reports success
            // with no details.
            for (String[] receipt : RECEIPTS.getOrDefault(request.getAccNo(), new ArrayList<>())) {
                DownloadListDetail detail = new DownloadListDetail();
                detail.setFileName(fileName(request, receipt[0]));
                // The link just repeats the file name; nothing is fetched from it.
                detail.setFileLink(detail.getFileName());
                JSONObject json = new JSONObject();
                json.put("serialNo", receipt[0]);
                json.put("Amount", receipt[1]);
                json.put("cdFlag", receipt[2]);
                detail.setReceiptJson(json.toJSONString());
                details.add(detail);
            }
            // Returns success even when the list is empty.
            return BankReceiptHandleResponseEB.success(details);
        }

        public String getDeveloper() {
            return "test";
        }

        public String getBizCode() {
            return "TST_DC_FetchList";
        }

        public String getBizDesc() {
            return "test fetch list";
        }
    }

    public static class Download extends AbstractBankReceiptHandleImpl {
        @Override
        public boolean match(BankReceiptHandleRequest request) {
            // Only tasks in the DOWNLOADING state reach this handle.
            return request.getTaskStatus() == TaskStatus.DOWNLOADING.getId();
        }

        @Override
        public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
            // The folder depends on version, account and date, so the three versions never write
            // into one folder.
            String dir = FileStorageUtil.getFileBakPathByAccNoAndDate(request.getBankVersionId(), request.getAccNo(),
                    LocalDateUtil.formatDate(request.getTransDate()));
            // The rows come from the store, saved there after the fetch step under this task's id,
            // not from RECEIPTS, so only receipts listed earlier get files.
            List<DownloadListDetail> details = SpringContextUtil.getBean(DownloadListDetailService.class)
                    .selectByRefId(request.getTaskId());
            try {
                for (DownloadListDetail detail : details) {
                    File file = new File(dir, detail.getFileName());
                    file.getParentFile().mkdirs();
                    // The file starts with a PDF header and ends with the file name, so each file
                    // has distinct content; an existing file is overwritten.
                    Files.write(file.toPath(), ("%PDF-1.4 receipt " + detail.getFileName()).getBytes(StandardCharsets.UTF_8));
                }
            } catch (java.io.IOException e) {
                // A write failure becomes unchecked and ends the step instead of reporting
                // success.
                throw new IllegalStateException(e);
            }
            return BankReceiptHandleResponseEB.success(details);
        }

        public String getDeveloper() {
            return "test";
        }

        public String getBizCode() {
            return "TST_DC_Download";
        }

        public String getBizDesc() {
            return "test download";
        }
    }
}
