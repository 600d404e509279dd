package kd.ebg.receipt.formplugin.plugin.monitor.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.RecordingFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.ebg.receipt.formplugin.FormTestSupport;

/** The connection-monitor list: delete check and connection test of the selected rows. */
class ReceiptConnectMonitorListPluginTest {

    private final ReceiptConnectMonitorListPlugin plugin = new ReceiptConnectMonitorListPlugin();
    private final RecordingFormView view = new RecordingFormView();

    @BeforeEach
    void store() throws Exception {
        // 1: the proxy the login T-1 fetches its receipts through; 2: a proxy port nothing listens on
        FormTestSupport.store("{'entities':{"
                + "'receipt_connect_monitor':["
                + "{'id':1,'status':'A','receipt_way':'1','ip':'127.0.0.1','port':'17001'},"
                + "{'id':2,'status':'A','receipt_way':'1','ip':'127.0.0.1','port':'17009'}],"
                + "'aqap_bd_banklogin':[{'id':3,'number':'T_DC-1','bank_version_id':'T_DC','custom_id':'t','enable':'1','is_deleted':'0'}],"
                + "'aqap_bank_login_config':["
                + "{'id':4,'number':'T_DC-1','bank_version_id':'T_DC','custom_id':'t','source':'receipt','bank_config_id':'receipt_achieve_way','bank_config_value':'bank_login','config_type':'select'},"
                + "{'id':5,'number':'T_DC-1','bank_version_id':'T_DC','custom_id':'t','source':'receipt','bank_config_id':'front_proxy_ip','bank_config_value':'127.0.0.1','config_type':'text'},"
                + "{'id':6,'number':'T_DC-1','bank_version_id':'T_DC','custom_id':'t','source':'receipt','bank_config_id':'front_proxy_port','bank_config_value':'17001','config_type':'integer'}]}}");
        plugin.setView(view);
    }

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
        assertTrue(fire("delete").isCancel());
        assertTrue(fire("delete", 1L).isCancel());
        assertFalse(fire("delete", 2L).isCancel());
        assertEquals(2, view.getRecords().size());
        assertEquals("[tip] 请选择要执行的数据。", view.getRecords().get(0));
        assertTrue(view.getRecords().get(1).contains("T_DC-1"), view.getRecords().get(1));
    }

    @Test
    void testConnectNotifiesEachRowThenRefreshes() throws Exception {
        FormTestSupport.standIns();
        fire("test_connect", 1L, 2L);
        assertEquals(Arrays.asList("[success] 测试连接成功。",
                "[error] 前置机代理连接失败，请检查IP端口是否准确，网络连接是否通畅，代理程序电子回单文件服务是否正常运行。",
                "[invoke] refresh"), view.getRecords());
    }
}
