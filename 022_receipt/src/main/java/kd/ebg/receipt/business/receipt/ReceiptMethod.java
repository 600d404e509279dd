/*
 * Answers receipt queries in one of two ways, chosen by the header's sub-business type. For
 * "receiptAccount", it lists the tenant's bank accounts flagged as having receipts for the bank
 * version in extData, copies them into Acnt beans and returns them as JSON in extData. Otherwise
 * it converts the request, may move the start date forward to a configured limit date, and picks
 * the bank-specific IReceipt implementation. If that implementation needs a lock, it runs the
 * query under that lock and converts the bank response back. The query-allowed check runs before
 * both paths, and again after the lock is taken.
 */
package kd.ebg.receipt.business.receipt;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.biz.EBServiceMethod;
import kd.ebg.egf.common.framework.lock.FEPAccess;
import kd.ebg.egf.common.framework.lock.FEPAccessUtil;
import kd.ebg.egf.common.framework.service.properties.ObjectPropertyService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.model.properties.ObjectProperties;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.repository.properties.ObjectPropertiesRepository;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.business.receipt.atom.IReceipt;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.business.receipt.utils.AccessUtils;
import kd.ebg.receipt.business.receipt.utils.ReceiptConvert;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptResponse;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.slf4j.MDC;

/**
 * 账户回单业务模块调用入口
 * <p>
 */
public class ReceiptMethod implements EBServiceMethod<QueryReceiptRequest, QueryReceiptResponse> {

    /**
     * Shared by all instances, so log lines from every call go to the same logger.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptMethod.class);

    /**
     * Instance state that is set again on every "receiptAccount" call; other paths do not use it.
     */
    private BankAcntRepository bankAcntRepository;

    @Override
    public QueryReceiptResponse executeClientRequest(QueryReceiptRequest request, EBContext context) {

        // Runs before the sub-type branch, so the account-list path is subject to the same access
        // check as a real query.
        AccessUtils.checkQueryAllowed(context);
        // Matching is exact and case-sensitive; any other value, including null, falls through to
        // the normal receipt query.
        if ("receiptAccount".equals(request.getHeader().getSubBizType())) {
            bankAcntRepository = BankAcntRepository.getInstance();
            String customId = request.getHeader().getCustomId();
            // In this path extData holds the bank version id used to filter accounts, not a JSON
            // payload.
            String bankVersionId = request.getExtData();
            List<Acnt> acntList = new ArrayList<>(16);
            //查询当前租户下已勾选有电子回单的该版本的银行账户
            List<BankAcnt> bankAcntList = bankAcntRepository.findByCustomIDAndBankVersionIdAndHasReceipt(
                    customId, bankVersionId, true);
            for (BankAcnt bankAcnt : bankAcntList) {
                // Filters on hasReceipt again even though the repository was asked for true; null
                // or false entries are skipped.
                if (bankAcnt.getHasReceipt() != null && bankAcnt.getHasReceipt()) {
                    Acnt acnt = new Acnt();
                    acnt.setAccNo(bankAcnt.getAccNo());
                    acnt.setAccName(bankAcnt.getAccName());
                    acnt.setBankName(bankAcnt.getBankName());
                    acnt.setBankAddress(bankAcnt.getBankAddress());
                    acnt.setAreaCode(bankAcnt.getAreaCode());
                    acnt.setAccDept(bankAcnt.getAccDept());
                    acnt.setCountry(bankAcnt.getCountry());
                    acnt.setProvince(bankAcnt.getProvince());
                    acnt.setCity(bankAcnt.getCity());
                    acnt.setSwiftCode(bankAcnt.getSwiftCode());
                    acnt.setCurrency(bankAcnt.getCurrency());
                    acnt.setBankVersionId(bankAcnt.getBankVersionId());
                    acnt.setBankLoginId(bankAcnt.getBankLoginId());
                    acnt.setBankShortName(bankAcnt.getBankShortName());
                    acntList.add(acnt);
                }
            }
            // Status is "success" even when no account matched; data is then an empty list.
            ReceiptAcnt receiptAcnt = new ReceiptAcnt();
            receiptAcnt.setStatus("success");
            receiptAcnt.setData(acntList);
            QueryReceiptResponse response = new QueryReceiptResponse();
            // The fastjson output of the wrapper is the only content set on the response; the
            // other fields keep their defaults.
            response.setExtData(JSON.toJSONString(receiptAcnt));
            return response;
        }

        // The converted request is built before date handling, because its start date may be
        // overwritten below.
        ReceiptRequest receiptRequest = ReceiptConvert.convert(request);

        String startDateStr = request.getBody().getStartDate();
        String endDateStr = request.getBody().getEndDate();
        // BASIC_ISO_DATE needs eight digits (year, month, day) with no separators; any other form
        // throws a parse exception before any bank call.
        LocalDate startDate = LocalDate.parse(startDateStr, DateTimeFormatter.BASIC_ISO_DATE);
        LocalDate endDate = LocalDate.parse(endDateStr, DateTimeFormatter.BASIC_ISO_DATE);
        ObjectPropertyService objectPropertyService = ObjectPropertyService.getInstance();
        String bankVersionID = context.getBankVersionID();
        // The per-bank-version limit date may contain dashes, which are stripped before parsing.
        String detailSerachDateStr = objectPropertyService.getBankSearchDetailDate(bankVersionID);
        // Per-account setting read as a string; only the exact text "false" counts below.
        String accnoSearchLimit = objectPropertyService.getAccnoSearchLimit(receiptRequest.getAccNo());

        /**
         *  此处处理逻辑为：只有当配置中的开关是开启时，才生效。
         */
        ObjectPropertiesRepository objectPropertiesRepository = ObjectPropertiesRepository.getInstance();
        boolean limitQuery = false;
        // Global switch stored under a fixed key, object name and object id; a missing row or any
        // value other than "on" (case-insensitive) leaves limitQuery false.
        ObjectProperties objectProperties = objectPropertiesRepository.findByAttrKeyAndObjectNameAndObjectID("receipt_detail_query_limit",
                "ebg", "common_business");
        if (objectProperties != null && "on".equalsIgnoreCase(objectProperties.getAttrValue())) {
            limitQuery = true;
        }

        // The limit applies only when a limit date is configured and either the global switch is
        // on or the account setting is "false". Example: switch off and account setting null gives
        // no limit, even with a date configured.
        if ((limitQuery && StringUtils.isNotEmpty(detailSerachDateStr)) || ((StringUtils.isNotEmpty(detailSerachDateStr)) && (Objects.equals(accnoSearchLimit, "false")))) {
            LocalDate detailSearchDate = LocalDate.parse(detailSerachDateStr.replace("-", ""), DateTimeFormatter.BASIC_ISO_DATE);
            // The effective boundary is the day before the configured date. Example: with the 10th
            // configured, an end date on the 8th is rejected, and a start date on the 5th becomes
            // the 9th.
            detailSearchDate = detailSearchDate.minusDays(1);
            if (endDate.isBefore(detailSearchDate)) {
                throw EBExceiptionUtil.preCheckException(
                        String.format(ResManager.loadKDString("当前查询日期范围不能在限制查询日期[%s]之前。", "ReceiptMethod_2", "ebg-receipt-business", new Object[0]), detailSerachDateStr));
            }
            // Only the start date is clipped. The end date was already checked, so the adjusted
            // range stays non-empty.
            if (startDate.isBefore(detailSearchDate)) {
                startDate = detailSearchDate;
                receiptRequest.setStartDate(startDate);
                logger.info("开始日期在限制日期{}之前，修改开始日期为限制日期{}", detailSerachDateStr, detailSerachDateStr);
            }

        }

        ReceiptResponseEB response = null;
        EBContext.initParameter();
        FEPAccess access = null;
        try {
            // The implementation is resolved from the context's bank version id, not from the
            // request header.
            IReceipt receiptImpl = BankBundleManager
                    .getInstance()
                    .getImpl(context.getBankVersionID(), IReceipt.class, receiptRequest);

            /* 若该经办不需要加锁，则直接执行交易请求
             *  * 否则，加锁后再执行交易请求
             *   */
            if (receiptImpl.needLock()) {
                // This log tag is set back to "bussiness_process" in the finally block.
                MDC.put("bussiness_type", "bussiness_bank");
                // The lock key passes the bank version id for both arguments, so calls for the
                // same bank version are serialized.
                access = FEPAccessUtil.access(context.getBankVersionID(), context.getBankVersionID());
                //防并行执行，再次校验
                AccessUtils.checkQueryAllowed(context);
            }

            response = receiptImpl.queryReceipt(receiptRequest);
        } catch (Exception e) {
            // A message containing "bankVersionID：" (with a full-width colon) is reported as the
            // account's bank version not supporting receipts. The report uses the context's
            // version id.
            String errorMsp = e.getMessage();
            if (StringUtils.isNotEmpty(errorMsp) && errorMsp.contains("bankVersionID：")) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("该账户“%1$s”对应的银行版本“%2$s”尚未支持电子回单功能。", "ReceiptMethod_1",
                        "ebg-receipt-business", new Object[0]),
                        receiptRequest.getAccNo(), bankVersionID));
            }
            // Every other failure, including lookup and locking errors, is wrapped as a service
            // exception.
            throw EBExceiptionUtil.serviceException(e);
        } finally {
            /* * 完成交易后释放锁
             *      */
            FEPAccessUtil.release(access);
            MDC.put("bussiness_type","bussiness_process");
        }

        // Converts the bank-level response back to the client-facing type.
        return ReceiptConvert.convert(response);
    }

    public boolean needCheckAccNo() {
        return true;
    }


    public String bizName() {
        return "receipt";
    }

    /**
     * JSON envelope for the account-list path. data is a raw List that holds Acnt objects and is
     * serialized through the getters.
     */
    public static class ReceiptAcnt {
        private String status;
        private List data;

        public ReceiptAcnt() {
            super();
        }

        public String getStatus() {
            return status;
        }


        public void setStatus(String status) {
            this.status = status;
        }

        public List getData() {
            return data;
        }

        public void setData(List data) {
            this.data = data;
        }
    }

    /**
     * Copy of the BankAcnt fields that the account-list response exposes; fastjson writes each
     * getter as a JSON property.
     */
    public static class Acnt {
        //账号
        private String accNo;
        //账户名称
        private String accName;
        //所属银行
        private String bankName;
        private String bankAddress;
        private String areaCode;
        //账户描述
        private String accDept;
        private String country;
        private String province;
        private String city;
        private String swiftCode;
        private String currency;
        private String bankVersionId;
        private String bankLoginId;
        private String bankShortName;

        public Acnt() {
            super();
        }

        public String getAccNo() {
            return accNo;
        }

        public void setAccNo(String accNo) {
            this.accNo = accNo;
        }

        public String getAccName() {
            return accName;
        }

        public void setAccName(String accName) {
            this.accName = accName;
        }

        public String getBankName() {
            return bankName;
        }

        public void setBankName(String bankName) {
            this.bankName = bankName;
        }

        public String getBankAddress() {
            return bankAddress;
        }

        public void setBankAddress(String bankAddress) {
            this.bankAddress = bankAddress;
        }

        public String getAreaCode() {
            return areaCode;
        }

        public void setAreaCode(String areaCode) {
            this.areaCode = areaCode;
        }

        public String getAccDept() {
            return accDept;
        }

        public void setAccDept(String accDept) {
            this.accDept = accDept;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getSwiftCode() {
            return swiftCode;
        }

        public void setSwiftCode(String swiftCode) {
            this.swiftCode = swiftCode;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getBankVersionId() {
            return bankVersionId;
        }

        public void setBankVersionId(String bankVersionId) {
            this.bankVersionId = bankVersionId;
        }

        public String getBankLoginId() {
            return bankLoginId;
        }

        public void setBankLoginId(String bankLoginId) {
            this.bankLoginId = bankLoginId;
        }

        public String getBankShortName() {
            return bankShortName;
        }

        public void setBankShortName(String bankShortName) {
            this.bankShortName = bankShortName;
        }
    }
}
