/*
 * Lists the three stages of receipt matching: not started, succeeded and failed, with numeric ids
 * 0 to 2. Each stage carries a localized display label and a fixed English code.
 */
package kd.ebg.receipt.common.constant;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

public enum MatchStatusEnum {
    SATRT(0, new MultiLangEnumBridge("未开始匹配", "MatchStatusEnum_0", "ebg-receipt-common"), "SATRT"),
    SUCCESS(1, new MultiLangEnumBridge("匹配成功", "MatchStatusEnum_1", "ebg-receipt-common"), "SUCCESS"),
    FAIL(2, new MultiLangEnumBridge("匹配失败", "MatchStatusEnum_2", "ebg-receipt-common"), "FAIL"),
    ;

    private int id;
    private MultiLangEnumBridge cnName;
    private String enName;

    MatchStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
        this.id = id;
        this.cnName = cnName;
        this.enName = enName;
    }

    @SdkDeprecated
    public int getId() {
        return id;
    }

    public String getCnName() {
        // Resolves the label through the multi-language bridge at each call, so the text follows
        // the current locale.
        return cnName.loadKDString();
    }

    public String getEnName() {
        return enName;
    }
}
