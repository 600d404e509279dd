/*
 * Queries the bank's statement list for an account and date range with B2EBillQry and turns each
 * returned journal number into a receipt entry. pack builds the XML request under the Body element
 * of Packer's header. parse checks two result codes, the outer one read by Parser and an inner
 * ReturnCode, before walking Body/List/Map/List/Map for records. Each record becomes a DetailInfo
 * whose unique sequence is the journal number and whose receipt name joins account, start date and
 * journal number.
 */
package kd.ebg.receipt.banks.gsb.dc.service.api;

import com.google.common.collect.Lists;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.gsb.dc.utils.Packer;
import kd.ebg.receipt.banks.gsb.dc.utils.Parser;
import kd.ebg.receipt.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.receipt.business.detail.atomic.IDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.model.DetailInfo;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail {
    @Override
    public void configFactory(ConnectionFactory factory) {
        // Binds the connection to the same B2EBillQry code that pack and getBizCode use.
        Packer.configFactory(factory, "B2EBillQry");
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        String acctNo = bankDetailRequest.getAcnt().getAccNo();
        Element head = Packer.buildHead("B2EBillQry", null);
        Element body = JDomUtils.getChildElement(head, "Body");
        JDomUtils.addChild(body, "AcNo", acctNo);
        JDomUtils.addChild(body, "Currency", bankDetailRequest.getAcnt().getCurrency());
        // Dates go out as yyyy-MM-dd, while the receipt file names built in parse use the compact
        // yyyyMMdd form.
        JDomUtils.addChild(body, "BeginDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(body, "EndDate", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        String charset = RequestContextUtils.getCharset();
        return JDomUtils.root2String(head, charset);
    }

    /**
     * Follows one child name per step from root. It returns null as soon as a level is missing and
     * returns the reached element once the names run out. It removes names from the list as it
     * goes, so callers must pass a fresh mutable list such as Lists.newArrayList; an immutable
     * list would throw UnsupportedOperationException.
     */
    public static Element getTarget(Element root, List<String> paths) {
        if (root == null || paths.isEmpty()) {
            return root;
        }
        String path = paths.remove(0);
        return getTarget(root.getChild(path), paths);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankRequest, String responseStr) {
        List<DetailInfo> details = new ArrayList<>(1);
        // The whole range comes back in one response, so no further page is requested.
        setLastPage(true);
        BankAcnt bankAcnt = bankRequest.getAcnt();
        String charset = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, charset);
        BankResponse response = Parser.parser(root);
        if (!"000000".equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败 :%s", "DetailImpl_0", "ebg-receipt-banks-gsb-dc"), response.getResponseMessage()));
        }
        // A missing Body/List/Map after a successful outer code is taken as no data rather than as
        // an error.
        Element map = getTarget(root, Lists.newArrayList("Body", "List", "Map"));
        if (map == null) {
            return new EBBankDetailResponse(details);
        }
        // The inner ReturnCode must also be 000000; otherwise the bank's ReturnMsg is reported as
        // the failure.
        String returnCode = map.getChildTextTrim("ReturnCode");
        if (!"000000".equals(returnCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败 :%s", "DetailImpl_0", "ebg-receipt-banks-gsb-dc"), map.getChildTextTrim("ReturnMsg")));
        }
        // Records sit in a nested List under this Map, each as its own Map element; a missing list
        // or an empty one returns no details.
        Element list = map.getChild("List");
        if (list == null) {
            return new EBBankDetailResponse(details);
        }
        List<Element> records = list.getChildren("Map");
        if (CollectionUtil.isEmpty(records)) {
            return new EBBankDetailResponse(details);
        }
        // Records with an empty or repeated TrsJnlNo are skipped, so each journal number yields
        // exactly one entry.
        Set<String> uniqueSet = new HashSet<>(2);
        for (Element element : records) {
            DetailInfo info = new DetailInfo();
            // Every record is named with the request's start date, not a per-record date. For
            // example, account 123 and journal J9 give 123_<start date as yyyyMMdd>_J9.pdf.
            String date = bankRequest.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE);
            String jnljnl = element.getChildTextTrim("TrsJnlNo");
            if (StringUtils.isEmpty(jnljnl) || uniqueSet.contains(jnljnl)) {
                continue;
            }
            uniqueSet.add(jnljnl);
            info.setUniqueSeq(jnljnl);
            info.setReceiptNo(String.join("_", Lists.newArrayList(bankAcnt.getAccNo(), date, jnljnl)) + ".pdf");
            details.add(info);
        }
        return new EBBankDetailResponse(details);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2EBillQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("明细查询", "DetailImpl_1", "ebg-receipt-banks-gsb-dc");
    }
}
