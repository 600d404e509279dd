/*
 * Each test fills a receipt_bank_login DynamicObject field by field, the way the form would hold
 * it, and calls the static JumpRemoteFilter.interceptor with the model and the recording view. The
 * result's success flag and message tell whether the connection check passed. When it passes, the
 * first form the view recorded is the remote list, and its form id and custom params are checked.
 * The SFTP cases share one setup that differs only in the typed password.
 */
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
import kd.ebg.egf.common.utils.AESUtil;
import kd.ebg.receipt.formplugin.FormTestSupport;
import kd.ebg.receipt.formplugin.pojo.receipt.InterceptorResultInfo;

/**
 * The remote-file browse of the sample tenant's bank logins ZZB_DC-901 (front-machine proxy) and GSB_DC-901
 * (SFTP): connection checked first, then the remote list opened.
 */
class JumpRemoteFilterTest {

    private final DynamicObject login = BusinessDataServiceHelper.newDynamicObject("receipt_bank_login");
    /**
     * The model wraps the same login object the tests set fields on, so each set is visible to the
     * interceptor through view.getModel().
     */
    private final RecordingFormView view = new RecordingFormView(new ObjectDataModel(login), null);

    @BeforeEach
    void standIns() throws Exception {
        FormTestSupport.sampleTenant();
    }

    /** The SFTP login's form with the password field as typed. */
    private void sftpLogin(String password) {
        login.set("number", "GSB_DC-901");
        login.set("group", BusinessDataServiceHelper.loadSingle(13001L, "aqap_bd_bankversion"));
        login.set("receipt_achieve_way", "sftp");
        login.set("bank_ftp_ip", "127.0.0.1");
        login.set("bank_ftp_port", "17022");
        login.set("ftp_user_name", "receipt");
        login.set("ftp_password", password);
        login.set("ftp_path", "/monitor");
    }

    @Test
    void proxyLoginOpensTheRemoteList() {
        login.set("number", "ZZB_DC-901");
        login.set("group", BusinessDataServiceHelper.loadSingle(21000L, "aqap_bd_bankversion"));
        login.set("receipt_achieve_way", "bank_login");
        login.set("front_proxy_ip", "127.0.0.1");
        login.set("front_proxy_port", "17001");
        login.set("front_proxy_path", "/monitor");
        // The message is passed as the assertion text, so a failed check shows the interceptor's
        // reason.
        InterceptorResultInfo result = JumpRemoteFilter.interceptor(view.getModel(), view);
        assertTrue(result.isSuccess(), result.getMessage());
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        // The list form depends on receipt_achieve_way: "bank_login" opens
        // receipt_remote_bank_login, "sftp" opens receipt_remote_sftp_file. rootPath carries
        // front_proxy_path or ftp_path.
        assertEquals("receipt_remote_bank_login", list.getBillFormId());
        assertEquals("/monitor", list.getCustomParam("rootPath"));
        assertEquals("ZZB_DC-901", list.getCustomParam("bankLoginID"));
    }

    @Test
    void sftpLoginWithTheStoredPasswordOpensTheRemoteList() {
        // the form shows the stored password masked and keeps it in the page cache
        sftpLogin("******");
        // The cached value is AES-encrypted, and the list receives it decrypted as
        // ftp_cert_password, so a field holding only the mask still connects with "receipt123".
        view.getPageCache().put("password_ftp_password", AESUtil.encrypt("receipt123"));
        InterceptorResultInfo result = JumpRemoteFilter.interceptor(view.getModel(), view);
        assertTrue(result.isSuccess(), result.getMessage());
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("receipt_remote_sftp_file", list.getBillFormId());
        assertEquals("/monitor", list.getCustomParam("rootPath"));
        assertEquals("receipt123", list.getCustomParam("ftp_cert_password"));
    }

    @Test
    void sftpLoginWithAWrongPasswordFails() {
        // With no page-cache entry the typed text "wrong" is used as the password. The SFTP login
        // is refused, the message combines the "sftp连接失败" prefix with the "Auth fail" cause, and
        // the list is never opened.
        sftpLogin("wrong");
        InterceptorResultInfo result = JumpRemoteFilter.interceptor(view.getModel(), view);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("sftp连接失败") && result.getMessage().contains("Auth fail"), result.getMessage());
        assertTrue(view.getShownForms().isEmpty());
    }
}
