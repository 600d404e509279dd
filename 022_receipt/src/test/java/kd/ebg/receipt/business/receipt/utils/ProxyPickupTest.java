package kd.ebg.receipt.business.receipt.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ebg.receipt.business.receipt.atom.AbstractProxyReceiptImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.proxy.AbstractProxyDownloadImpl;
import kd.ebg.receipt.business.receipt.proxy.AbstractProxyUploadImpl;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;

/**
 * Receipt pickup through the front-machine proxy: the JSON list and download of BankReceiptApiUtil, the
 * <simulator> XML upload/download, and the receipt download the proxy relays (AbstractProxyReceiptImpl).
 */
class ProxyPickupTest {

    @Test
    void listedFilesArriveByteIdenticalInTheBackupFolder() throws Exception {
        PickupStandIns.context("PICK_DC-2");
        new ReceiptDownloadConnectMonitorUtils().testFrontConnect("127.0.0.1", "17001", null);
        BankReceiptApiUtil api = new BankReceiptApiUtil(PickupStandIns.ACC, null);
        List<String> names = api.getFileByName(PickupStandIns.ACC, "pdf", PickupStandIns.DIR);
        assertEquals(Arrays.asList(PickupStandIns.ACC + "_1.pdf", PickupStandIns.ACC + "_2.pdf"), names);
        String bak = FileStorageUtil.getFileBakPathByAccNoAndDate(PickupStandIns.VERSION, PickupStandIns.ACC + "p",
                PickupStandIns.DATE);
        for (int n = 1; n <= 2; n++) {
            assertTrue(api.downloadReceiptFileWithPath(PickupStandIns.DIR, names.get(n - 1), bak));
            assertArrayEquals(PickupStandIns.receipt(n), PickupStandIns.read(bak, names.get(n - 1)));
        }
        assertFalse(api.downloadReceiptFileWithPath(PickupStandIns.DIR, "missing.pdf", bak));
    }

    @Test
    void simulatorUploadThenDownloadGivesTheSameBytes() throws Exception {
        PickupStandIns.context("PICK_DC-2");
        byte[] content = PickupStandIns.receipt(7);
        AbstractProxyUploadImpl upload = new AbstractProxyUploadImpl() {
            public String getUploadFile() {
                return "upload";
            }

            public String getFileContent() {
                return Base64.getEncoder().encodeToString(content);
            }

            public String getCharSetName() {
                return "GBK";
            }
        };
        AbstractProxyDownloadImpl download = new AbstractProxyDownloadImpl() {
            public String getDownloadFile() {
                return "download";
            }

            public String getCharSetName() {
                return "GBK";
            }
        };
        assertTrue(upload.doBiz("/pick/up/" + PickupStandIns.DATE + ".pdf"));
        assertArrayEquals(content, Base64.getDecoder().decode(download.doBiz("/pick/up/" + PickupStandIns.DATE + ".pdf")));
        assertTrue(assertThrows(RuntimeException.class, () -> download.doBiz("/pick/up/none.pdf")).getMessage()
                .contains("文件下载失败"));
    }

    @Test
    void relayedReceiptDownloadArrivesByteIdentical() throws Exception {
        PickupStandIns.context("PICK_DC-2");
        byte[] bank = PickupStandIns.receipt(9);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, bank.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bank);
            }
        });
        server.start();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        AbstractProxyReceiptImpl impl = new AbstractProxyReceiptImpl() {
            public String pack(BankReceiptRequest request) {
                request.setReceiptDownloadURL("http://127.0.0.1:" + server.getAddress().getPort() + "/download?fileId=1");
                return "";
            }

            public String recv(InputStream in) throws java.io.IOException {
                for (int b; (b = in.read()) != -1; ) {
                    got.write(b);
                }
                return "";
            }

            public BankReceiptResponseEB parse(BankReceiptRequest request, String response) {
                return BankReceiptResponseEB.success(response);
            }

            public String getDeveloper() {
                return null;
            }

            public String getBizCode() {
                return "";
            }

            public String getBizDesc() {
                return "";
            }
        };
        try {
            impl.doBiz(BankReceiptRequest.builder().receiptFileName("relayed.pdf").build());
        } finally {
            server.stop(0);
        }
        assertArrayEquals(bank, got.toByteArray());
    }
}
