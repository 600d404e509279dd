/*
 * Builds the b2e0500 request XML that asks the bank for receipt records of one account over a date
 * range. It first gets a session token, either from the cache or by logging in, and caches it. It
 * then fills a head block with the terminal, customer and operator settings of the bank login. The
 * trans block carries the amount range, date range, account and optional file type. The finished
 * tree is serialized with the configured charset.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.login.LoginAccess;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.login.LoginAccessManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.jdom2.Element;

public class ReceiptPacker {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptPacker.class);

    /**
     * Token cache lifetime in seconds: 14 * 60 = 840.
     */
    private static final int timeout = 14 * 60;

    /**
     * Returns the request as a string, and any failure along the way surfaces as a
     * ReceiptException. The config is read before the try, so a failure while building it escapes
     * unwrapped.
     */
    public String getRequstStr(String accNo, LocalDate startDate, LocalDate endDate,String bankLoginId) {
        BOCNETCommConfig bocnetCommConfig = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class,bankLoginId);

        try {

            String customID = EBContext.getContext().getCustomID();
            // The token is cached per customer and bank login, so two logins of one customer never
            // share a token.
            String key = "eb_" + customID + "_" + bankLoginId + "_token";
            String token = CosmicCache.get(key);
            // On a cache miss, a LoginAccess is taken from LoginAccessManager and its token is
            // used. putIfAbsentWithExpire keeps any token another caller cached first, but this
            // call still sends the token it just obtained.
            if (EBGStringUtils.isEmpty(token)) {
                LoginAccess la = LoginAccessManager.searchLock();
                try {
                    token = la.getToken();
                    CosmicCache.putIfAbsentWithExpire(key, token, timeout, TimeUnit.SECONDS);
                } finally {
                    // Release runs in finally even if getToken fails, and a failing release is
                    // swallowed so it cannot replace the real result or error.
                    try {
                        la.unavailableRelease();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            // 封装head节点
            Element root = BocNetUtils.createRoot();

            Element head = JDomUtils.addChild(root, "head");

            JDomUtils.addChild(head, "termid", bocnetCommConfig.getTermid());
            JDomUtils.addChild(head, "trnid", Packer.getTrnid());
            JDomUtils.addChild(head, "custid", bocnetCommConfig.getCustid());
            JDomUtils.addChild(head, "cusopr", bocnetCommConfig.getCusopr());
            JDomUtils.addChild(head, "trncod", "b2e0500");
            JDomUtils.addChild(head, "token", token);


            Element trans = JDomUtils.addChild(root, "trans");
            Element trn = JDomUtils.addChild(trans, "trn-b2e0500-rq");
            Element rq = JDomUtils.addChild(trn, "b2e0500-rq");
            JDomUtils.addChild(rq, "tratype", "A");
            Element amtscope = JDomUtils.addChild(rq, "amtscope");
            JDomUtils.addChild(amtscope, "minamt", "");
            // 查询当天时，最大金额取固定值加上当前时间数值
            if(startDate.equals(LocalDate.now())){
                BigDecimal max=new BigDecimal("100000000000");
                String dateTimeStr=DateUtil.formatDate(new Date(),"yyyyMMddHHmmss");
                if(dateTimeStr.length()==14){
                    dateTimeStr=dateTimeStr.substring(8,14);
                }
                BigDecimal ram=new BigDecimal(dateTimeStr);
                JDomUtils.addChild(amtscope, "maxamt", max.add(ram).toString());

            }
            else {
                JDomUtils.addChild(amtscope, "maxamt", "");
            }

            Element datescope = JDomUtils.addChild(rq, "datescope");
            // Both bounds are sent as yyyyMMdd and are not checked against each other.
            JDomUtils.addChild(datescope, "from", startDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            JDomUtils.addChild(datescope, "to", endDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));

            Element domaccount = JDomUtils.addChild(rq, "domaccount");
            JDomUtils.addChild(domaccount, "transact", "");
            JDomUtils.addChild(domaccount, "transname", "");
            // insid takes a fresh Packer.getTrnid() call, separate from the one used for the head
            // trnid.
            JDomUtils.addChild(rq, "insid", Packer.getTrnid());

            Element multidata = JDomUtils.addChild(rq, "multidata");
            Element confirmdata = JDomUtils.addChild(multidata, "confirmdata");
            JDomUtils.addChild(confirmdata, "actacn", accNo);
            JDomUtils.addChild(confirmdata, "ibknum", "");

            String fileType = RequestContextUtils.getBankParameterValue("receiptFileType");
            // filetype is added only when the bank parameter equals OFD, ignoring case. Otherwise
            // the element is left out entirely, not sent empty.
            if(!StringUtils.isEmpty(fileType) && fileType.equalsIgnoreCase("OFD")) {
                JDomUtils.addChild(rq, "filetype", "OFD");
            }

            return JDomUtils.root2String(root, bocnetCommConfig.getCharset());

        } catch (Exception e) {
            // Every exception in the try, including token lookup and login, is wrapped so callers
            // see one exception type.
            throw new ReceiptException(e);
        }

    }

}
