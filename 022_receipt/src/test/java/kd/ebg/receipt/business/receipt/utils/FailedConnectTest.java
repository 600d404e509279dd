package kd.ebg.receipt.business.receipt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ebg.receipt.common.framework.receipt.exception.ConnectionException;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.model.monitor.ReceiptConnectMonitorInfo;
import kd.ebg.receipt.common.model.repository.monitor.ReceiptConnectMonitorRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Connection tests that fail: a wrong SFTP password or a closed port give the code's messages, and the
 * monitor records the outcome of each test.
 */
class FailedConnectTest {

    @Test
    void sftpWrongPasswordAndClosedPortGiveTheCodesMessages() throws Exception {
        PickupStandIns.context("PICK_DC-3");
        assertEquals("建立SFTP连接发生异常：登录验证失败，请检查配置的SFTP的账号和密码是否正确。",
                assertThrows(ConnectionException.class, () -> SFTPUtils.getInstance().getSftp("PICK_DC-3")).getMessage());
        PickupStandIns.context("PICK_DC-4");
        assertEquals("建立SFTP连接发生异常：登录验证失败，请检查配置SFTP的IP和端口是否正确。",
                assertThrows(ConnectionException.class, () -> SFTPUtils.getInstance().getSftp("PICK_DC-4")).getMessage());
    }

    @Test
    void monitorRecordsEachTest() throws Exception {
        PickupStandIns.context("PICK_DC-1");
        ReceiptDownloadConnectMonitorUtils utils = new ReceiptDownloadConnectMonitorUtils();
        ReceiptConnectMonitorRepository repository = SpringContextUtil.getBean(ReceiptConnectMonitorRepository.class);

        RuntimeException e = assertThrows(RuntimeException.class, () -> utils.testConnect(1L, false));
        assertTrue(e.getMessage().startsWith("银行前置机接口请求过程中出现异常:"), e.getMessage());
        ReceiptConnectMonitorInfo proxy = repository.findById(1L);
        assertEquals("0", proxy.getMonitor_status());
        assertEquals(e.getMessage(), proxy.getError_msg());

        utils.testConnect(2L, true);
        ReceiptConnectMonitorInfo wrongPassword = repository.findById(2L);
        assertEquals("0", wrongPassword.getMonitor_status());
        assertTrue(wrongPassword.getError_msg().contains("Auth fail"), wrongPassword.getError_msg());

        utils.testConnect(3L, false);
        assertEquals("1", repository.findById(3L).getMonitor_status());
        assertEquals("", repository.findById(3L).getError_msg());
    }
}
