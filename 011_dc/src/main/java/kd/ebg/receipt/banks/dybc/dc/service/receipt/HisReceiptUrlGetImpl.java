/*
 * Fetches the download address of one listed receipt by sending the record's fields back to the
 * bank with the account and date. pack fills default fields and then copies the record over them;
 * parse checks the reply and returns the raw Base64 text. BankReceiptFetchListImpl.decodeUrl
 * decodes that text.
 */
package kd.ebg.receipt.banks.dybc.dc.service.receipt;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.dybc.dc.service.utils.PackerHelper;
import kd.ebg.receipt.banks.dybc.dc.service.utils.ParserHelper;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom2.Element;

/**
 * 回单下载地址查询（HisReceiptUrlGet）：把列表查询得到的一条记录的字段发回银行，应答 downloadURL 为 Base64 编码的下载地址。
 */
public class HisReceiptUrlGetImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "HisReceiptUrlGet";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单下载地址查询", "HisReceiptUrlGetImpl_0", "ebg-receipt-banks-dybc-dc", new Object[0]);
    }

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        // Compact yyyyMMdd date, the same format the list query sends.
        String transDateStr = bankReceiptRequest.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        Map<String, String> map = new HashMap<>(16);
        map.put("accountNo", bankReceiptRequest.getAccNo());
        map.put("startIntcDate", transDateStr);
        map.put("endIntcDate", transDateStr);
        // Default for records that carry no tranDate of their own.
        map.put("tranDate", transDateStr);
        // 记录自带的字段（含 tranDate）覆盖上面的默认值
        Map<String, Object> paramsMap = bankReceiptRequest.getParamsMap();
        if (paramsMap != null) {
            for (Map.Entry<String, Object> param : paramsMap.entrySet()) {
                // Non-null values are sent as their String.valueOf text; null values are sent as
                // an empty string.
                map.put(param.getKey(), param.getValue() == null ? "" : String.valueOf(param.getValue()));
            }
        }
        return PackerHelper.packXML(map, getBizCode());
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String response) {
        Element root = ParserHelper.parseBankData(response);
        Element opRep = JDomUtils.getChildElement(root, "opRep");
        // Throws for any return code other than "0" before the address is read.
        ParserHelper.parserRep(opRep);
        Element repParam = JDomUtils.getChildElement(opRep, "RepParam");
        // A missing RepParam or a missing downloadURL child both give null here.
        String downloadURL = repParam == null ? null : repParam.getChildTextTrim("downloadURL");
        // Null and empty both fail, with a message that names downloadURL.
        if (StringUtils.isEmpty(downloadURL)) {
            throw new ReceiptException(ResManager.loadKDString("获取回单下载信息异常，downloadURL为空。", "HisReceiptUrlGetImpl_1", "ebg-receipt-banks-dybc-dc", new Object[0]));
        }
        // Returned undecoded; decoding and protocol selection happen in the caller.
        return BankReceiptResponseEB.success(downloadURL);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(PackerHelper.addUrl());
    }
}
