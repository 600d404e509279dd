/*
 * Queries one account's transaction detail for a date range from the service at
 * /FrontEnd/FrontEndServlet and collects it across pages. pack writes an Iss_Itreasury/QueryReq
 * XML holding an operation type chosen by Helper.isInnerAcnt, the date range and the page number.
 * parse checks the status code, updates the inherited last-page flag and page counter from
 * QueryNextPage, and maps each result row to a DetailInfo. queryTransDetail loops over the
 * inherited doBiz, and that shared page state decides how many requests are sent.
 */
package kd.ebg.receipt.banks.itbjfcl.dc.receipt.service.api;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.itbjfcl.dc.receipt.service.utils.Helper;
import kd.ebg.receipt.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.receipt.business.detail.atomic.IDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.model.DetailInfo;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail {

    public DetailImpl() {
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        connectionFactory.setUri("/FrontEnd/FrontEndServlet");
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {

        Element iss_itreasury = JDomUtils.createRoot("Iss_Itreasury");

        // 查询请求
        Element queryReq = JDomUtils.addChild(iss_itreasury, "QueryReq");
        // 查询类型标志：内部账户为3，其他为8
        boolean isInnerAcnt = Helper.isInnerAcnt(bankDetailRequest.getAcnt().getAccNo());
        JDomUtils.addChild(queryReq, "OperationType", isInnerAcnt ? "3" : "8");
        // 发送方系统ID
        JDomUtils.addChild(queryReq, "SystemID", "ERP");
        // 发送方发送时间
        JDomUtils.addChild(queryReq, "SendTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS")));
        // 查询内容
        Element queryContent = JDomUtils.addChild(queryReq, "QueryContent");
        // 查询账号
        JDomUtils.addChild(queryContent, "AccountNo", bankDetailRequest.getAcnt().getAccNo());
        // 交易代码
        JDomUtils.addChild(queryContent, "TransactionTypeCode", "");
        // 处理日期-开始
        JDomUtils.addChild(queryContent, "ExcuteDateStart", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        // 处理日期-结束
        JDomUtils.addChild(queryContent, "ExcuteDateEnd", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        // 查询页码
        String currentPage = getCurrentPage();
        // The page counter starts at "0" in queryTransDetail, and "0" is sent as page 1; later
        // requests send the number parse stored from QueryNextPage, so a reply with QueryNextPage
        // "2" makes the next request ask for page 2.
        JDomUtils.addChild(queryContent, "QueryPageNumber", currentPage.equals("0") ? "1" : currentPage);

        // 保留字段1-5
        JDomUtils.addChild(queryContent, "REVERSE1", "");
        JDomUtils.addChild(queryContent, "REVERSE2", "");
        JDomUtils.addChild(queryContent, "REVERSE3", "");
        JDomUtils.addChild(queryContent, "REVERSE4", "");
        JDomUtils.addChild(queryContent, "REVERSE5", "");
        // Serialized with the request-context charset, the same one parse uses to read the reply.
        return JDomUtils.root2String(iss_itreasury, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String resultXml) {

        Element iss_itreasury = JDomUtils.string2Root(resultXml, RequestContextUtils.getCharset());
        Element queryRen = JDomUtils.getChildElement(iss_itreasury, "QueryRen");
        // 处理状态码
        String processCode = JDomUtils.getChildText(queryRen, "ProcessCode");
        // 处理状态描述
        String processDesc = JDomUtils.getChildText(queryRen, "ProcessDesc");
        // Any code other than 0000 throws with the bank's code and description; a missing
        // ProcessCode also fails here, because the comparison with null is false.
        if (!"0000".equalsIgnoreCase(processCode)) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("查询明细失败，银行返回错误码:%1$s"
                            + "错误信息:%2$s。", "DetailImpl_3","ebg-receipt-banks-itbjfcl-dc", new Object[]{}), processCode,
                            processDesc));
        }
        // 查询返回结果数
        String totalCount = JDomUtils.getChildText(queryRen, "TotalCount");
        // 本页查询结果数
        String curCount = JDomUtils.getChildText(queryRen, "CurCount");
        // 查看更多页标志
        String queryNextPage = JDomUtils.getChildText(queryRen, "QueryNextPage");
        // An empty or "0" next-page flag marks the last page, which ends the loop in
        // queryTransDetail; any other value is taken as the next page number.
        if (StringUtils.isEmpty(queryNextPage) || "0".equalsIgnoreCase(queryNextPage)) {
            setLastPage(true);
        }
        // A reply with zero results returns an empty list before the page counter is updated.
        if (("0").equalsIgnoreCase(totalCount) || ("0").equalsIgnoreCase(curCount)) {
            return new EBBankDetailResponse(Lists.newArrayList());
        }
        setCurrentPage(queryNextPage);

        // Each RenContent becomes one DetailInfo that carries only the s_toutfo text, stored in
        // reversed1; BankReceiptFetchListImpl reads that field as a remote file path.
        List<Element> elements = queryRen.getChildren("RenContent");
        List<DetailInfo> details = new ArrayList<>(16);
        for (Element ele : elements) {

            String s_toutfo = JDomUtils.getChildText(ele, "s_toutfo");
            DetailInfo detailInfo = new DetailInfo();
            detailInfo.setReversed1(s_toutfo);
            details.add(detailInfo);
        }

        return new EBBankDetailResponse(details);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "Detail";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    /**
     * Builds a request with only the account number and dates, then resets the page counter to "0"
     * and the last-page flag. It calls doBiz until parse marks the last page and appends each
     * page's details in order; for example, pages of 3 and 1 details give a list of 4.
     */
    @Override
    public List<DetailInfo> queryTransDetail(String accNo, LocalDate startDate, LocalDate endDate) {
        BankAcnt bankAcnt = new BankAcnt();
        bankAcnt.setAccNo(accNo);
        BankHeader bankHeader = new BankHeader();
        bankHeader.setAcnt(bankAcnt);
        BankDetailRequest bankDetailRequest = new BankDetailRequest();
        bankDetailRequest.setStartDate(startDate);
        bankDetailRequest.setEndDate(endDate);
        bankDetailRequest.setHeader(bankHeader);
        setCurrentPage("0");
        EBBankDetailResponse bankDetailResponse;
        List<DetailInfo> detailInfoList = new ArrayList<>(1);
        setLastPage(false);
        for (; !isLastPage(); ) {
            bankDetailResponse = doBiz(bankDetailRequest);
            List<DetailInfo> receiveItems = bankDetailResponse.getDetails();
            if (Objects.nonNull(bankDetailResponse) && Objects.nonNull(receiveItems)) {
                detailInfoList.addAll(receiveItems);
            }
        }
        return detailInfoList;
    }
}
