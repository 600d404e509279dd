/*
 * Four shared MultiLangEnumBridge constants, one for each option label.
 */
package kd.ebg.egf.common.constant;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * Stand-in for the gateway framework's shared option labels of select-type configuration items.
 */
public final class PropertiesOptions {

    public static final MultiLangEnumBridge YES_NAME =
            new MultiLangEnumBridge("是", "PropertiesOptions_0", "ebg-egf-common");

    public static final MultiLangEnumBridge NO_NAME =
            new MultiLangEnumBridge("否", "PropertiesOptions_1", "ebg-egf-common");

    public static final MultiLangEnumBridge FRONT_PROXY_NAME =
            new MultiLangEnumBridge("前置机代理程序获取", "PropertiesOptions_2", "ebg-egf-common");

    public static final MultiLangEnumBridge REMOTE_SFTP_ACHIEVE_NAME =
            new MultiLangEnumBridge("远程SFTP获取", "PropertiesOptions_3", "ebg-egf-common");

    private PropertiesOptions() {
    }
}
