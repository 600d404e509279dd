package kd.ebg.receipt.formplugin.plugin.paramsconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ObjectDataModel;
import kd.bos.form.RecordingFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.formplugin.FormTestSupport;
import kd.ebg.receipt.formplugin.pojo.receipt.InterceptorResultInfo;

/** The remote-file browse of a bank login: connection checked first, then the remote list opened. */
class JumpRemoteFilterTest {

    private final DynamicObject login = BusinessDataServiceHelper.newDynamicObject("receipt_bank_login");
    private final RecordingFormView view = new RecordingFormView(new ObjectDataModel(login), null);

    @BeforeEach
    void standIns() throws Exception {
        FormTestSupport.store("{'entities':{'aqap_bd_bankversion':[{'id':1,'number':'T_DC','custom_id':'t'}]}}");
        FormTestSupport.standIns();
        login.set("number", "T_DC-1");
        login.set("group", BusinessDataServiceHelper.loadSingle(1L, "aqap_bd_bankversion"));
    }

    @Test
    void proxyLoginOpensTheRemoteList() {
        login.set("receipt_achieve_way", "bank_login");
        login.set("front_proxy_ip", "127.0.0.1");
        login.set("front_proxy_port", "17001");
        login.set("front_proxy_path", "/monitor");
        InterceptorResultInfo result = JumpRemoteFilter.interceptor(view.getModel(), view);
        assertTrue(result.isSuccess(), result.getMessage());
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("receipt_remote_bank_login", list.getBillFormId());
        assertEquals("/monitor", list.getCustomParam("rootPath"));
        assertEquals("T_DC-1", list.getCustomParam("bankLoginID"));
    }

    @Test
    void sftpLoginWithAWrongPasswordFails() {
        login.set("receipt_achieve_way", "sftp");
        login.set("bank_ftp_ip", "127.0.0.1");
        login.set("bank_ftp_port", "17022");
        login.set("ftp_user_name", "receipt");
        login.set("ftp_password", "wrong");
        InterceptorResultInfo result = JumpRemoteFilter.interceptor(view.getModel(), view);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("sftp连接失败") && result.getMessage().contains("Auth fail"), result.getMessage());
        assertTrue(view.getShownForms().isEmpty());
    }
}
