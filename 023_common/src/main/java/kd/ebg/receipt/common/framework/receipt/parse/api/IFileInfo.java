/*
 * Read-only view of a bank receipt file's identifying fields: account, date, receipt number, split
 * marker and bank version.
 */
package kd.ebg.receipt.common.framework.receipt.parse.api;

import java.time.LocalDate;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IFileInfo {

    String getAccNo();

    LocalDate getDate();

    String getReceiptNo();

    String getFileSplit();

    String getBankVersion();

    /**
     * The three optional getters return the placeholder "e" unless an implementation overrides
     * them.
     */
    default String getAmount() {
        return "e";
    }

    default String getCdFlag() {
        return "e";
    }

    default String getOppAccNo() {
        return "e";
    }

}
