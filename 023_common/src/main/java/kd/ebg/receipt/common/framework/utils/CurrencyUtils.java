/*
 * Static helpers for mapping between ISO currency codes and bank-specific currency codes. The
 * overloads without a version and custom id read both from the current EBContext and pass them to
 * the explicit overloads. Only the ISO-to-bank direction calls lookup services: it checks the ISO
 * code, then asks for the bank code for that version and custom id. The bank-to-ISO mapping and
 * the name lookup return the fixed code CNY whatever the input.
 */
package kd.ebg.receipt.common.framework.utils;

import java.util.regex.Pattern;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.service.currency.BankCurrencyService;
import kd.ebg.egf.common.framework.service.currency.IsoCurrencyService;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CurrencyUtils {

    public static String convert2Bank(String isoCode) {
        String bankVersionID = EBContext.getContext().getBankVersionID();
        String customID = EBContext.getContext().getCustomID();
        return convert2Bank(isoCode, bankVersionID, customID);
    }


    public static String convert2Bank(String isoCode, String bankVersionID, String customID) {
        IsoCurrencyService.getInstance().checkIsoCurrency(isoCode);
        return BankCurrencyService.getInstance().getBankCurrency(bankVersionID, isoCode, customID);
    }

    public static String convert2Iso(String bankCurrency) {
        String bankVersionID = EBContext.getContext().getBankVersionID();
        String customID = EBContext.getContext().getCustomID();
        return convert2Iso(bankCurrency, bankVersionID, customID);
    }
    public static String convert2Iso(String bankCurrency, String bankVersionID, String customID) {
        return "CNY";//固定返回人民币
    }

    public static String getCurrencyName(String bankCurrency){
        // The result is discarded, but the call still reads EBContext, so a context must be set
        // before this method is used.
        convert2Iso(bankCurrency);
        return "CNY";//固定返回人民币
    }

    public static void checkIsoCurrency(String isoCurrency) {
        //暂无实现
    }




    /**
     * 校验字符串是否是币种（非纯数字即视为币种）
     */
    public static boolean isISOCurrency(String currency) {

        // The pattern accepts digits only, and matches() requires the whole string to fit. So
        // "156" gives false, while "CNY" or a mix such as "12A" gives true. A null argument throws
        // NullPointerException from matcher.
        Pattern pattern = Pattern.compile("[0-9]*");

        if (!pattern.matcher(currency).matches()) {
            return true;
        } else {
            return false;
        }

    }

}
