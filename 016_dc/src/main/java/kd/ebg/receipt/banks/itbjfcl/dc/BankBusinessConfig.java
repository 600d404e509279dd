/*
 * Declares the bank version's single business parameter, the per-account type, with the values
 * "other" (the default) and "inner". It is keyed by account number and must be filled in.
 * getAccType reads the value stored for one account and returns "other" when nothing is stored, so
 * callers such as Helper.isInnerAcnt never get null back.
 */
package kd.ebg.receipt.banks.itbjfcl.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.receipt.banks.itbjfcl.dc.constant.ITBJFCLConstants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 软通动力财务公司系统直联版业务参数配置：按账号配置账户类型（内部账户或其他账户），
 * 交易明细查询据此发送查询类型（内部账户3，其他8）。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Value of an inner account of the finance company.
     */
    public static final String ACC_TYPE_INNER = "inner";

    /**
     * Value of every other account, the default.
     */
    public static final String ACC_TYPE_OTHER = "other";

    /**
     * Per-account account type, "other" by default.
     */
    public static final PropertyConfigItem ACC_TYPE_SELECT =
            PropertyConfigItem.builder()
                    .key(ITBJFCLMetaDataImpl.acc_type_select)
                    .mlName(new MultiLangEnumBridge("账户类型", "BankBusinessConfig_0", "ebg-receipt-banks-itbjfcl-dc"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("账户类型，适用于回单下载业务；", "BankBusinessConfig_1",
                            "ebg-receipt-banks-itbjfcl-dc"), new MultiLangEnumBridge(
                            "内部账户查询交易明细时查询类型为3，其他账户为8。", "BankBusinessConfig_2", "ebg-receipt-banks-itbjfcl-dc")))
                    .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("其他账户", "BankBusinessConfig_3",
                            "ebg-receipt-banks-itbjfcl-dc"), new MultiLangEnumBridge("内部账户", "BankBusinessConfig_4",
                            "ebg-receipt-banks-itbjfcl-dc")))
                    .sourceValues(Lists.newArrayList(ACC_TYPE_OTHER, ACC_TYPE_INNER))
                    .defaultValues(Lists.newArrayList(ACC_TYPE_OTHER))
                    .isAccNo(true)
                    .mustInput(true)
                    .build();

    /**
     * Ties these settings to the version id kept in ITBJFCLConstants.
     */
    @Override
    public String getBankVersionID() {
        return ITBJFCLConstants.BANK_VERSION;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The account type is the only item this version exposes.
        return Lists.newArrayList(
                ACC_TYPE_SELECT
        );
    }

    /**
     * The stored account type of the account; "other" when none is stored.
     */
    public static String getAccType(String accNo) {
        // The item is per account (isAccNo), so the lookup is keyed by the account number.
        String value = ACC_TYPE_SELECT.getCurrentValueWithObjectID(accNo);
        // An account with no stored value is treated like the default, "other".
        return value == null ? ACC_TYPE_OTHER : value;
    }
}
