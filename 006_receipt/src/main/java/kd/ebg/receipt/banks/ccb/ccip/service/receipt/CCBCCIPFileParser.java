/*
 * Turns CCB_CCIP receipt file names into their match fields, and builds those names when receipts
 * are listed. The two static builders write either the four-part old layout or the six-part new
 * layout, both joined by "_". The instance getters read the segments of a stored name by position
 * and switch on the segment count, so one parser reads both layouts. Builders and parser must
 * agree: clean keeps "_" out of every value and a repeat number is joined with "-", so the repeat
 * number never changes a name's segment count. tempMap carries repeat counts between builder
 * calls, so names built with the same map are numbered together.
 */
package kd.ebg.receipt.banks.ccb.ccip.service.receipt;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;

/**
 * 建设银行现金直联版回单文件名解析，以"_"分隔，两种格式按段数区分：
 * <ul>
 * <li>旧接口及推模式压缩包：账号_yyyyMMdd_回单编号_金额.pdf（4段）；</li>
 * <li>新接口：账号_yyyyMMdd_金额_日志号_交易明细ID_借贷方向.pdf（6段）。</li>
 * </ul>
 * 回单匹配用的流水号（getReceiptNo）旧格式取回单编号，新格式取日志号。
 */
public class CCBCCIPFileParser extends AbstractFileParser {

    public static final String BANK_VERSION_ID = "CCB_CCIP";
    public static final String SEPARATOR = "_";
    public static final String FILE_SUFFIX = ".pdf";

    /**
     * Names of this many parts or more are new-interface names.
     */
    public static final int NEW_API_SPLIT_LENGTH = 5;

    /**
     * Four-part old names fall below the threshold and six-part new names reach it, so any count
     * from 5 up reads as new.
     */
    private boolean isNewApiName() {
        return getFileSplitLength() >= NEW_API_SPLIT_LENGTH;
    }

    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    @Override
    public String getReceiptNo() {
        // Segment 3 of a new name is the log number and segment 2 of an old name is the receipt
        // number; e.g. ACC_DATE_7.50_LG9_TD9_1.pdf gives LG9.
        return isNewApiName() ? getParsedString(3) : getParsedString(2);
    }

    @Override
    public String getAmount() {
        // The amount is segment 2 in new names and segment 3 in old ones, the reverse of the
        // receipt number.
        return isNewApiName() ? getParsedString(2) : getParsedString(3);
    }

    /**
     * Only new-interface names carry the debit/credit code (1 debit, 2 credit); old names give "e".
     */
    @Override
    public String getCdFlag() {
        return isNewApiName() ? getParsedString(5) : "e";
    }

    @Override
    public String getFileSplit() {
        return SEPARATOR;
    }

    @Override
    public String getBankVersion() {
        return BANK_VERSION_ID;
    }

    /**
     * 旧接口文件名：账号_yyyyMMdd_回单编号_金额.pdf。同一任务内重复的回单编号依次加"-1"、"-2"……，
     * 段数不变；tempMap 记录每个文件名已出现的次数。
     */
    public static String createFileName(String accNo, LocalDate transDate, String receiptNo, String amount,
                                        Map<String, Integer> tempMap) {
        String date = transDate.format(DateTimeFormatter.BASIC_ISO_DATE);
        // The %s sits right after the receipt number, so a repeat becomes R1-1 and the name keeps
        // four parts.
        String base = accNo + SEPARATOR + date + SEPARATOR + clean(receiptNo) + "%s" + SEPARATOR + clean(amount);
        return unique(base, tempMap);
    }

    /**
     * 新接口文件名：账号_yyyyMMdd_金额_日志号_交易明细ID_借贷方向.pdf；重复时在交易明细ID后加"-1"、"-2"……
     */
    public static String createFileNameByNewApi(String accNo, LocalDate transDate, String amount, String logNo,
                                                String tradeDetailId, String dbtCrDrcCd, Map<String, Integer> tempMap) {
        String date = transDate.format(DateTimeFormatter.BASIC_ISO_DATE);
        String base = accNo + SEPARATOR + date + SEPARATOR + clean(amount) + SEPARATOR + clean(logNo)
                + SEPARATOR + clean(tradeDetailId) + "%s" + SEPARATOR + clean(dbtCrDrcCd);
        return unique(base, tempMap);
    }

    /**
     * The pattern's "%s" marks where a repeat number goes: "" the first time, "-1" the second, ...
     */
    private static String unique(String pattern, Map<String, Integer> tempMap) {
        // The map is keyed by the name without a repeat number: the first call for R1 stores 0 and
        // returns ..._R1_...; the second raises it to 1 and returns ..._R1-1_...; the third
        // returns ..._R1-2_....
        String name = String.format(pattern, "") + FILE_SUFFIX;
        Integer count = tempMap.get(name);
        if (count == null) {
            tempMap.put(name, 0);
            return name;
        }
        count = count + 1;
        tempMap.put(name, count);
        return String.format(pattern, "-" + count) + FILE_SUFFIX;
    }

    /**
     * A bank value may not carry the separator or path characters into the name; missing values
     * become "e".
     */
    private static String clean(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "e";
        }
        // Removing "%" keeps bank data from acting as a format directive in unique, and removing
        // "_" keeps the segment count fixed; e.g. " R_1 " becomes "R1".
        return value.trim().replace(SEPARATOR, "").replace("/", "").replace("\\", "").replace("%", "");
    }
}
