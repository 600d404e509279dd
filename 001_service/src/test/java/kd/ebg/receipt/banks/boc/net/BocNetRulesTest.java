/*
 * Checks three BOC-NET rules against the test setup, which starts once for the class. The paging
 * test writes 36 statements, one more than a 35-row page, and expects all 36 back and distinct.
 * The error test runs reconciliation download task 1500 directly, first with a bad cached token
 * and then with an unknown agreement, and expects status "11" with the bank's reply in exp_msg.
 * The last test reads the clock as HHmmss before and after building the receipt request to bound
 * the value added to maxamt.
 */
package kd.ebg.receipt.banks.boc.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.ReceiptPacker;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.api.BankBalanceReconciliationQuery;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.ReconciliationHandlerType;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;

import org.jdom2.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * BOC-NET rules: statement paging (35 a page), the bank's refusals recorded as the task's error, and the
 * maximum amount of today's receipt query.
 */
class BocNetRulesTest {

    @BeforeAll
    static void start() throws Exception {
        BocNetTestSupport.start();
    }

    @AfterEach
    void clear() {
        // Tests set their own context and may cache a token, so both are cleared after each one to
        // keep results independent of test order.
        EBContext.destroy();
        CosmicCache.delete(BocNetTestSupport.TOKEN_KEY);
    }

    @Test
    void statementListReadsEveryPage() throws Exception {
        // 36 statements need two pages: 35 on the first and 1 on the second.
        BocNetTestSupport.statements(36);
        BocNetTestSupport.tenant("AGR1", false);
        BocNetTestSupport.bankContext();
        List<String> statements = BankBalanceReconciliationQuery.queryBalanceReconciliationDetail("", BocNetTestSupport.MONTH);
        assertEquals(36, statements.size());
        // A set of the same size shows that no statement was read twice across the two pages.
        assertEquals(36, new HashSet<>(statements).size());
    }

    @Test
    void wrongTokenAndErrorCodeBecomeTheTasksError() throws Exception {
        BocNetTestSupport.statements(1);
        BocNetTestSupport.tenant("AGR1", true);
        // The task finds this cached token and sends it, so its stored error must mention the
        // bank's code B110.
        CosmicCache.putWithExpire(BocNetTestSupport.TOKEN_KEY, "not-a-token", 10, TimeUnit.MINUTES);
        DynamicObject task = download();
        assertEquals("11", task.getString("status"));
        assertTrue(task.getString("exp_msg").contains("B110"), task.getString("exp_msg"));
        // Removed before the second case so that case does not reuse the bad token.
        CosmicCache.delete(BocNetTestSupport.TOKEN_KEY);

        BocNetTestSupport.tenant("AGR-UNKNOWN", true);
        task = download();
        assertEquals("11", task.getString("status"));
        // b2e0358 answers B202 (agreement unknown); the task keeps the bank's reply, cut to 255 characters
        assertTrue(task.getString("exp_msg").contains("银行返回错误"), task.getString("exp_msg"));
    }

    @Test
    void todaysReceiptQueryAddsTheTimeOfDayToTheMaximumAmount() throws Exception {
        BocNetTestSupport.tenant("AGR1", false);
        BocNetTestSupport.bankContext();
        DateTimeFormatter hhmmss = DateTimeFormatter.ofPattern("HHmmss");
        // The two readings bound the HHmmss value the request builder takes from the clock during
        // the call.
        long before = Long.parseLong(LocalTime.now().format(hhmmss));
        String request = new ReceiptPacker().getRequstStr(BocNetTestSupport.ACC, LocalDate.now(), LocalDate.now(),
                BocNetTestSupport.LOGIN);
        long after = Long.parseLong(LocalTime.now().format(hhmmss));
        Element rq = JDomUtils.string2Root(request, "UTF-8").getChild("trans").getChild("trn-b2e0500-rq").getChild("b2e0500-rq");
        // 100000000000 plus HHmmss of the call
        long added = new BigDecimal(rq.getChild("amtscope").getChildText("maxamt")).longValueExact() - 100000000000L;
        assertTrue(added >= before && added <= after, added + " not within " + before + ".." + after);
    }

    /** Runs the download task of task 1500 and returns the stored task. */
    private static DynamicObject download() {
        ReceiptHandlerRequest request = new ReceiptHandlerRequest();
        request.setType(ReconciliationHandlerType.DOWNLOAD.getName());
        request.setBankVersion(BocNetTestSupport.VERSION);
        request.setBankLoginId(BocNetTestSupport.LOGIN);
        request.setCustomId(BocNetTestSupport.TENANT);
        // 1500 is the id of the task row that BocNetTestSupport.tenant adds when withTask is true.
        request.setTaskId(1500L);
        request.setAccNo("");
        // MONTH as yyyyMMdd: the dashes of its yyyy-MM-dd text are removed.
        request.setTransDate(BocNetTestSupport.MONTH.toString().replace("-", ""));
        // run() executes on this thread, so the row read below already holds the task's final
        // status and error.
        TaskFactory.getTask(request).run();
        return QueryServiceHelper.queryOne("reconciliation_download_task", "status,exp_msg",
                new QFilter[]{new QFilter("id", "=", 1500L)});
    }
}
