/*
 * Each test gets a fresh plugin wired to a RecordingFormView and fires list operations through
 * beforeDoOperation. The fire helper turns the given ids into selected rows and returns the event
 * args, so a test can read whether the operation was cancelled. Outcomes are checked in two
 * places. The view records each notice as "[tip]", "[success]" or "[error]" plus its text, and
 * each invoked action as "[invoke] ..."; the ReceiptConnectMonitorRepository holds the status and
 * error text stored for each row.
 */
package kd.ebg.receipt.formplugin.plugin.monitor.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.ebg.receipt.common.model.monitor.ReceiptConnectMonitorInfo;
import kd.ebg.receipt.common.model.repository.monitor.ReceiptConnectMonitorRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.FormTestSupport;

/**
 * The connection-monitor list on the sample tenant's rows: 900001 the proxy logins such as GDNXS_DC-1 fetch their
 * receipts through, 900002 a proxy port nothing listens on, 900003 the SFTP stand-in, 900004 it with a wrong
 * password. Delete check, connection test and the setting dialog.
 */
class ReceiptConnectMonitorListPluginTest {

    private final ReceiptConnectMonitorListPlugin plugin = new ReceiptConnectMonitorListPlugin();
    private final RecordingFormView view = new RecordingFormView();

    @BeforeEach
    void store() throws Exception {
        FormTestSupport.sampleTenant();
        // JUnit 5 builds a new test instance per test by default, so the plugin and the view's
        // records start empty each time.
        plugin.setView(view);
    }

    /**
     * With no ids the selection is empty, which is the case the delete check answers with a tip.
     */
    private BeforeDoOperationEventArgs fire(String operation, Long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operation), rows);
        plugin.beforeDoOperation(args);
        return args;
    }

    @Test
    void deleteNeedsASelectionAndRefusesAConnectionInUse() {
        // Three deletes leave two records: a tip for the empty selection, and a refusal naming
        // GDNXS_DC-1 for 900001. The delete of 900002 goes ahead and records nothing.
        assertTrue(fire("delete").isCancel());
        assertTrue(fire("delete", 900001L).isCancel());
        assertFalse(fire("delete", 900002L).isCancel());
        assertEquals(2, view.getRecords().size());
        assertEquals("[tip] 请选择要执行的数据。", view.getRecords().get(0));
        assertTrue(view.getRecords().get(1).contains("GDNXS_DC-1"), view.getRecords().get(1));
    }

    @Test
    void testConnectNotifiesAndRecordsEachRowThenRefreshes() {
        // Records follow row order. The first four are one notice per row, and the refresh is
        // recorded only after all of them, at index 4.
        fire("test_connect", 900001L, 900002L, 900003L, 900004L);
        assertEquals(Arrays.asList("[success] 测试连接成功。",
                "[error] 前置机代理连接失败，请检查IP端口是否准确，网络连接是否通畅，代理程序电子回单文件服务是否正常运行。",
                "[success] 测试连接成功。"), view.getRecords().subList(0, 3));
        // The text for the wrong password is not fixed; it only has to carry the SFTP library's
        // "Auth fail" cause.
        assertTrue(view.getRecords().get(3).startsWith("[error] ") && view.getRecords().get(3).contains("Auth fail"), view.getRecords().get(3));
        assertEquals("[invoke] refresh", view.getRecords().get(4));
        ReceiptConnectMonitorRepository repository = SpringContextUtil.getBean(ReceiptConnectMonitorRepository.class);
        ReceiptConnectMonitorInfo closedPort = repository.findById(900002L);
        // A failed row is stored with status "0" and the exception text; 900002's starts with the
        // front-machine request prefix.
        assertEquals("0", closedPort.getMonitor_status());
        assertTrue(closedPort.getError_msg().startsWith("银行前置机接口请求过程中出现异常:"), closedPort.getError_msg());
        assertEquals("0", repository.findById(900004L).getMonitor_status());
        assertTrue(repository.findById(900004L).getError_msg().contains("Auth fail"), repository.findById(900004L).getError_msg());
        for (long ok : new long[]{900001L, 900003L}) {
            assertEquals("1", repository.findById(ok).getMonitor_status());
            // A successful row gets status "1" and an empty error text rather than null.
            assertEquals("", repository.findById(ok).getError_msg());
        }
    }

    @Test
    void settingDialogRefreshesTheListWhenItClosesWithSuccess() {
        // Opening the setting dialog needs no selected row.
        fire("test_connect_setting");
        FormShowParameter dialog = view.getShownForms().get(0);
        assertEquals("receipt_c_monitor_setting", dialog.getFormId());
        // The dialog's close callback points back at this plugin, so closedCallBack below gets the
        // dialog's return value.
        assertSame(plugin, dialog.getCloseCallBack().getPlugin());
        plugin.closedCallBack(new ClosedCallBackEvent(dialog, dialog.getCloseCallBack().getActionId(), "cancel"));
        assertFalse(view.getRecords().contains("[invoke] refresh"));
        // Only the return value "success" triggers the refresh; the "cancel" above left the list
        // as it was.
        plugin.closedCallBack(new ClosedCallBackEvent(dialog, dialog.getCloseCallBack().getActionId(), "success"));
        assertTrue(view.getRecords().contains("[invoke] refresh"));
    }
}
