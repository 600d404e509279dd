/*
 * Queries the bank's account transactions page by page and turns each row into a DetailInfo. pack
 * builds a Message XML with a GDNXS header and a body holding the account, begin and end dates,
 * the current start position and a page size of 20. configFactory sets the endpoint URI, including
 * the password. parse accepts only response code "000000", maps each Map row and calls
 * judgeLastPage, which either marks the last page or advances the start position by 20.
 * isSupportPage returns true, and the page state is reported through setLastPage and
 * setCurrentPage.
 */
package kd.ebg.receipt.banks.gdnxs.dc.service.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.gdnxs.dc.service.util.DateUtils;
import kd.ebg.receipt.banks.gdnxs.dc.service.util.GDNXS_Packer;
import kd.ebg.receipt.banks.gdnxs.dc.service.util.GDNXS_Parser;
import kd.ebg.receipt.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.framework.match.MatchRule;
import kd.ebg.receipt.common.model.DetailInfo;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl {


    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "B2EGroupActTrsQry";
    }

    @Override
    public String getBizDesc() {
        return "detail search";
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {

        Element ebank_root = new Element("Message");
        //添加请求头
        JDomUtils.addChild(ebank_root, GDNXS_Packer.buildHead(getBizCode(), Sequence.gen18Sequence()));
        //添加请求体
        Element body = getDetailRequestBody(bankDetailRequest, getCurrentPage(), "20");
        JDomUtils.addChild(ebank_root, body);
        //获取Message字符串
        String rqstStr = JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
        return rqstStr;

    }

    private Element getDetailRequestBody(BankDetailRequest request, String pageTag, String page) {
        Element body = new Element("Body");
        JDomUtils.addChild(body, "AcNo", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "BeginDate", DateUtils.getDate(request.getStartDate()));
        JDomUtils.addChild(body, "EndDate", DateUtils.getDate(request.getEndDate()));
        JDomUtils.addChild(body, "BeginNo", pageTag);
        JDomUtils.addChild(body, "RecordNum", page);
        return body;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String resp) {
        // Starts as the last page, so the zero-record return and the error path both end paging.
        setLastPage(true);
        List<DetailInfo> result = new ArrayList<>(1);
        Element head = JDomUtils.string2Root(resp, RequestContextUtils.getCharset());
        BankResponse bankResponse = GDNXS_Parser.parserCommonInfo(head);
        Element body = head.getChild("Body");
        // Any response code other than "000000" raises a service exception instead of returning a
        // partial result.
        if ("000000".equals(bankResponse.getResponseCode())) {
            Element lists = body.getChild("List");
            String count = body.getChildText("TotalCount");
            String recordCount = body.getChildText("RecordCount");
            // parseInt throws NumberFormatException if TotalCount is missing or not numeric.
            Integer TotleCount = Integer.parseInt(count);
            if (TotleCount == 0) {
                return new EBBankDetailResponse(result);
            }
            judgeLastPage(recordCount, count);
            List<Element> list = lists.getChildren("Map");
            for (Element row : list) {
                String hostJnlNo = row.getChildTextTrim("HostJnlNo");
                DetailInfo info = new DetailInfo();
                // The host journal number goes into reversed1, and BankReceiptFetchImpl uses it as
                // the serial number in receipt file names.
                info.setReversed1(hostJnlNo);
                String transDate = row.getChildTextTrim("TransDate");
                info.setTransDate(LocalDateUtil.parserDate(transDate));//交易日期
                String amount = row.getChildTextTrim("Amount");
                String peerAcNo = row.getChildTextTrim("PeerAcNo");
                info.setOppAccNo(peerAcNo);
                // reversed2 carries the amount and is set only when the bank returned one.
                if (StringUtils.isNotEmpty(amount)) {
                    info.setReversed2(amount);
                }
                // The whole row is kept as structured JSON for matching receipts later.
                String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
                info.setJson(jsonStr);
                result.add(info);
            }
            return new EBBankDetailResponse(result);
        } else {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易明细查询失败", "DetailImpl_0", "ebg-receipt-banks-gdnxs-dc",new Object[0]));
        }
    }

    /**
     * 判断逻辑:
     * 1:首先调用服务返回两个值RecordCount（返回数据的条数）,TotalCount（总的条数）
     * 2:前置机分页单页默认值pageSize 20条
     * 判断条件:RecordCount<20 或 start+20>TotalCount 时为最后一页
     * 3.如果不满足上面必须继续走，那么start+20，请求服务
     * 4：直到满足上面的条件为止
     */
    private void judgeLastPage(String recordCount, String totalCount) {
        // If either count is missing, paging stops rather than guessing.
        if (StringUtils.isEmpty(recordCount) || StringUtils.isEmpty(totalCount)) {
            setLastPage(true);
            return;
        }

        int recordCountPage = Integer.parseInt(recordCount);
        int totalCountPage = Integer.parseInt(totalCount);
        // A page with fewer than 20 records cannot be followed by another page.
        if (recordCountPage < 20) {
            setLastPage(true);
            return;
        }
        String currentPage = getCurrentPage();
        int currentPageCount = Integer.parseInt(currentPage);
        // With start 21 and total 45, 41 <= 45, so paging continues from 41. With start 21 and
        // total 40, 41 > 40, so this is the last page.
        if (currentPageCount + 20 <= totalCountPage) {
            setLastPage(false);
            setCurrentPage(currentPageCount + 20);
        } else {
            setLastPage(true);
        }

    }

    @Override
    public void configFactory(ConnectionFactory factory) {

        // Same path form as the file download request: transaction code, user password and
        // SIGDATA=0.
        StringBuilder sb = new StringBuilder();
        sb.append("/eweb/").append(getBizCode()).append(".do?")
                .append("userPassword=").append(RequestContextUtils.getParameter().getBankParameter("userPassword"))
                .append("&SIGDATA=0");
        factory.setUri(sb.toString());
    }

    @Override
    public boolean isSupportPage() {
        return true;
    }
}
