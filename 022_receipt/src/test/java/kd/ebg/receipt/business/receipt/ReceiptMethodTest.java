/*
 * Checks ReceiptMethod.executeClientRequest on tenant t1 with one finished task of account 6001
 * and four receipt rows. Each test goes through call, which builds the header and body, sets
 * EBContext for login TST_DC-1 and parses the reply's extData as JSON. The query range runs from
 * two days ago to today, so yesterday's task falls inside it.
 */
package kd.ebg.receipt.business.receipt;

import static kd.ebg.receipt.business.receipt.ReceiptTenant.receipt;
import static kd.ebg.receipt.business.receipt.ReceiptTenant.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.entity.base.EBHeader;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequestBody;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;

/**
 * The receipt query service on tenant t1: account list, and the stored receipts through TST_DC's
 * FileReceiptImpl; refused while the non-payment channel is off.
 */
class ReceiptMethodTest {

    @TempDir
    Path dir;

    /** Yesterday's finished task of 6001 with receipts N1 twice and N3 uploaded, N2 not. */
    @BeforeEach
    void store() throws Exception {
        // Task 20 has status 10 and redo 0, is dated a day back and was changed an hour ago.
        // Receipts 31 and 32 both carry N1, and only N2 has upload flag 0.
        ReceiptTenant.load(dir, task(20, 40, 10, 0, 1, 1), receipt(31, 20, 40, 1, "N1", 1, 2), receipt(32, 20, 40, 1, "N1", 1, 2),
                receipt(33, 20, 40, 1, "N2", 1, 0), receipt(34, 20, 40, 1, "N3", 1, 2));
        // as on the platform, the bank bundle is up before the service call
        BankBundleManager.getInstance();
    }

    /**
     * subBizType picks the operation. extData carries the version for receiptAccount and the
     * paging for receiptPage.
     */
    private static JSONObject call(String subBizType, String accNo, String extData) {
        EBHeader header = new EBHeader();
        header.setCustomId("t1");
        header.setBankVersionID("TST_DC");
        header.setBankLoginID("TST_DC-1");
        header.setAccNo(accNo);
        header.setBizType("receipt");
        header.setSubBizType(subBizType);
        QueryReceiptRequestBody body = new QueryReceiptRequestBody();
        // An ISO date with its dashes removed gives the yyyyMMdd form the body expects.
        body.setStartDate(LocalDate.now().minusDays(2).toString().replace("-", ""));
        body.setEndDate(LocalDate.now().toString().replace("-", ""));
        QueryReceiptRequest request = new QueryReceiptRequest();
        request.setHeader(header);
        request.setBody(body);
        request.setExtData(extData);
        // The context is both set on the thread and passed to the method.
        EBContext context = EBContext.builder().customID("t1").bankVersionID("TST_DC").bankLoginID("TST_DC-1").build();
        EBContext.setContext(context);
        return JSON.parseObject(new ReceiptMethod().executeClientRequest(request, context).getExtData());
    }

    @Test
    void receiptAccountListsTheVersionsReceiptAccounts() {
        JSONObject answer = call("receiptAccount", null, "TST_DC");
        assertEquals("success", answer.getString("status"));
        JSONArray data = answer.getJSONArray("data");
        // The order is asserted too: 6001 comes before 6002.
        assertEquals("6001,6002", data.getJSONObject(0).getString("accNo") + "," + data.getJSONObject(1).getString("accNo"));
        assertEquals(2, data.size());
    }

    @Test
    void queryReturnsUploadedReceiptsOnceEach() {
        JSONArray receipts = call("receipt", "6001", null).getJSONObject("data").getJSONArray("receiptInfos");
        // Two results: the two N1 rows come back once, and N2 with upload flag 0 is left out.
        assertEquals(2, receipts.size());
        assertEquals("N1", receipts.getJSONObject(0).getString("receiptNo"));
        assertEquals("N3", receipts.getJSONObject(1).getString("receiptNo"));

        // A page size of 1 over the two uploaded receipts gives one item and a page that is not
        // the last.
        JSONObject page = call("receiptPage", "6001", "{\"pageNum\":1,\"pageSize\":1}").getJSONObject("data");
        assertEquals(1, page.getJSONArray("receiptInfos").size());
        assertFalse(page.getBooleanValue("lastPage"));
    }

    @Test
    void refusedWhileTheNonPaymentSwitchIsOff() {
        // Deleting the not_payment_allow property row switches the non-payment channel off; the
        // assertion checks the refusal message text.
        DeleteServiceHelper.delete("aqap_object_properties", new QFilter[]{new QFilter("attr_key", "=", "not_payment_allow")});
        RuntimeException e = assertThrows(RuntimeException.class, () -> call("receipt", "6001", null));
        assertTrue(e.getMessage().contains("非支付通道为关闭状态"), e.getMessage());
    }
}
