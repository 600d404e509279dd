/*
 * Holds the identity of the GZRCB_DC version: its id, localized bank and version names, a
 * description, and the bank-name keywords. Interface fields are implicitly public static final, so
 * each value is computed once when the interface is initialized and shared by every user.
 */
package kd.ebg.receipt.banks.gzrcb.dc.constants;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 广州农商银行直联版（GZRCB_DC）的银行信息。
 */
public interface GzrcbDcConstants {

    String VERSION_ID = "GZRCB_DC";

    String BANK_NAME = ResManager.loadKDString("广州农村商业银行", "GzrcbDcConstants_0", "ebg-receipt-banks-gzrcb-dc");

    String VERSION_NAME = ResManager.loadKDString("广州农村商业银行直联版", "GzrcbDcConstants_1", "ebg-receipt-banks-gzrcb-dc");

    String DESCRIPTION = ResManager.loadKDString("广州农村商业银行银企直联，回单信息查询（YQ401）后经SFTP或前置机代理获取回单文件。", "GzrcbDcConstants_2", "ebg-receipt-banks-gzrcb-dc");

    /**
     * 识别本行账户开户行名称用的关键字。
     */
    List<String> BANK_NAMES = Lists.newArrayList(
            ResManager.loadKDString("广州农村商业银行", "GzrcbDcConstants_0", "ebg-receipt-banks-gzrcb-dc"),
            ResManager.loadKDString("广州农商银行", "GzrcbDcConstants_3", "ebg-receipt-banks-gzrcb-dc"),
            ResManager.loadKDString("广州农商行", "GzrcbDcConstants_4", "ebg-receipt-banks-gzrcb-dc"));
}
