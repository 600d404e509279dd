package kd.ebg.receipt.business.receipt;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import stubs.Layout;

/**
 * Test tenant "t1" of the 022 tests: receipt-tenant.json laid out with its dates by stubs.Layout in the
 * stand-in store, the receipt folders and attachments under the test's folder.
 */
public final class ReceiptTenant {

    private ReceiptTenant() {
    }

    /**
     * With extra records, each "entity|{json record}" (see {@link #task} and {@link #receipt}).
     */
    public static void load(Path dir, String... extra) throws Exception {
        Path file = dir.resolve("receipt-tenant.json");
        Layout.main(new String[]{new File(ReceiptTenant.class.getResource("/receipt-tenant.json").toURI()).getPath(), file.toString()});
        BankRunFixture.store(dir, BankRunFixture.add(JSON.parseObject(BankRunFixture.read(file), Feature.DisableSpecialKeyDetect), extra));
        BankRunFixture.context("t1");
    }

    private static String ago(int days, int hours) {
        return LocalDateTime.now().minusDays(days).minusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * A receipt_download_task of login TST_DC-1 for account 6001 (account record 40) or 6002 (41),
     * trans date days ago, last changed hours ago.
     */
    public static String task(long id, int account, int status, int redo, int days, int hours) {
        return String.format("receipt_download_task|{\"id\":%d,\"acc_no\":{\"@ref\":\"aqap_bd_bankacnt\",\"id\":%d},"
                + "\"bank_login\":{\"@ref\":\"aqap_bd_banklogin\",\"id\":11},\"bank_version\":{\"@ref\":\"aqap_bd_bankversion\",\"id\":1},"
                + "\"batch_no\":\"B%d\",\"trans_date\":\"%s\",\"status\":\"%d\",\"redo\":\"%d\",\"custom_id\":\"t1\",\"todays_flag\":\"0\","
                + "\"upload_flag\":\"1\",\"modifytime\":\"%s\",\"complete_time\":\"%s\"}",
                id, account, id, LocalDate.now().minusDays(days), status, redo, ago(0, hours), ago(0, hours));
    }

    /** A receipt_detail of the task with its match number, match flag and upload flag. */
    public static String receipt(long id, long taskId, int account, int days, String detailNo, int matchFlag, int uploadFlag) {
        return String.format("receipt_detail|{\"id\":%d,\"refid\":\"%d\",\"acc_no\":{\"@ref\":\"aqap_bd_bankacnt\",\"id\":%d},"
                + "\"bank_login\":{\"@ref\":\"aqap_bd_banklogin\",\"id\":11},\"bank_version\":{\"@ref\":\"aqap_bd_bankversion\",\"id\":1},"
                + "\"file_name\":\"%s.pdf\",\"detail_no\":\"%s\",\"trans_date\":\"%s\",\"status\":\"5\",\"custom_id\":\"t1\","
                + "\"match_flag\":\"%d\",\"upload_flag\":\"%d\",\"upload_redo\":\"0\"}",
                id, taskId, account, detailNo, detailNo, LocalDate.now().minusDays(days), matchFlag, uploadFlag);
    }

    /** A transaction detail of the account (6001 / 6002) of login TST_DC-1. */
    public static String detail(long id, String accNo, int days, String receiptNo) {
        return String.format("aqap_bd_detailinfo|{\"id\":%d,\"acc_no\":\"%s\",\"bank_login_id\":\"TST_DC-1\",\"bank_version_id\":\"TST_DC\","
                + "\"custom_id\":\"t1\",\"trans_date\":\"%s\",\"receipt_no\":\"%s\",\"enable\":\"1\",\"is_key_repeat\":\"0\"}",
                id, accNo, LocalDate.now().minusDays(days), receiptNo);
    }
}
