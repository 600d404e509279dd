/*
 * Builds the XML request strings for three reconciliation transactions: statement listing
 * (b2e0358), statement download (b2e0359) and balance feedback (b2e0360). Each pack method starts
 * from createCommonRoot, which gets a login token and fills the shared head. It then nests trans,
 * trn-<code>-rq and <code>-rq, adds the transaction fields and serializes with the configured
 * charset. Tokens are cached for 840 seconds under a key built from the context's customer and
 * bank login IDs; on a miss one is taken from a locked login access. packB2e0358 reads the running
 * parameter pageKey, so that must be set before it is called.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation.utils;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.BocNetUtils;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.Packer;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.login.LoginAccess;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.login.LoginAccessManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom2.Element;

public class ReconciliationPacker {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReconciliationPacker.class);
    /**
     * 840 seconds is 14 minutes; getToken passes it as the cache expiry in seconds.
     */
    private static final  int timeout = 840;//Token缓存14分钟

    /**
     * 打包获得对账单服务的报文
     * @param yearMonth 对账年月
     * @param bocnetCommConfig  BOC-NET通用配置参数
     * @return 返回对账单服务报文
     */
    public String packB2e0358(String yearMonth,BOCNETCommConfig bocnetCommConfig){
        // 公用部分
        Element root = createCommonRoot("b2e0358",bocnetCommConfig);
        Element trans = JDomUtils.addChild(root,"trans");
        Element trn = JDomUtils.addChild(trans,"trn-b2e0358-rq");
        // The overdueflag element is sent as 1 only when the config value is exactly the string
        // "false"; any other value, including null, leaves it out.
        Element rq = JDomUtils.addChild(trn,"b2e0358-rq");
        //对账年月
        JDomUtils.addChild(rq,"checkmonth",yearMonth);
        // 协议号
        JDomUtils.addChild(rq,"conagrno",bocnetCommConfig.getConagrNo());
        //逾期标识
        if(Objects.equals(bocnetCommConfig.getIsDownloadOverdueReconciliation(), "false"))
            JDomUtils.addChild(rq,"overdueflag","1");
        // 法人中银NET客户类型
        if(EBGStringUtils.isNotEmpty(bocnetCommConfig.getCustType()))
            JDomUtils.addChild(rq,"custType",bocnetCommConfig.getCustType());
        /**
         启始记录序号：	begnum：分页查询时表明启始位置。
         每页35笔，第n页（n为正整数）送(n-1)×35。
         */
        String currentPage = RequestContextUtils.getRunningParam("pageKey");
        // pageKey must be a positive integer string, or parseInt throws. Page 1 gives begnum 0 and
        // page 3 gives 70. ReconciliationParse.parseB2e0358 uses pageKey*35 with the same page
        // size to detect the last page, so the two must change together.
        int startIndex = (Integer.parseInt(currentPage)-1)*35;
        JDomUtils.addChild(rq,"begnum",Integer.toString(startIndex));
        /**
         每页最大记录数：	recnum：固定送35。
         */
        JDomUtils.addChild(rq,"recnum","35");
        // The string is encoded for the charset from the config, not a fixed one.
        return JDomUtils.root2String(root,bocnetCommConfig.getCharset());
    }

    /**
     * 打包获得对账单下载服务的报文
     * @param reconciliationNo  对账单编号
     * @param bocnetCommConfig  BOC-NET通用配置参数
     * @return 对账单下载报文
     */
    public String packB2e0359(String reconciliationNo,BOCNETCommConfig bocnetCommConfig){
        // 公用部分
        Element root = createCommonRoot("b2e0359",bocnetCommConfig);
        Element trans = JDomUtils.addChild(root,"trans");
        Element trn = JDomUtils.addChild(trans,"trn-b2e0359-rq");
        // The download request is keyed only by the statement number returned in the b2e0358
        // listing.
        Element rq = JDomUtils.addChild(trn,"b2e0359-rq");
        // 业务交易唯一识别码
        JDomUtils.addChild(rq,"insid",Packer.getTrnid());
        // 对账单编号
        JDomUtils.addChild(rq,"stmtnum",reconciliationNo);
        /* 法人中银NET客户类型 */
        if(EBGStringUtils.isNotEmpty(bocnetCommConfig.getCustType()))
            JDomUtils.addChild(rq,"custType",bocnetCommConfig.getCustType());
        return JDomUtils.root2String(root,bocnetCommConfig.getCharset());
    }

    /**
     * 发送余额反馈
     */
    public String packB2e0360(String reconciliationNo,boolean isSame,BOCNETCommConfig bocnetCommConfig ,List<BalanceReconciliation> balanceReconciliations){
        // 公用部分
        Element root = createCommonRoot("b2e0360",bocnetCommConfig);
        Element trans = JDomUtils.addChild(root,"trans");
        Element trn = JDomUtils.addChild(trans,"trn-b2e0360-rq");
        Element rq = JDomUtils.addChild(trn,"b2e0360-rq");
        // 对账单编号：
        JDomUtils.addChild(rq,"stmtnum",reconciliationNo);
        // 一致通知
        JDomUtils.addChild(rq,"isrestore",isSame?"1":"0");
        // 业务交易唯一识别码
        JDomUtils.addChild(rq,"insid",Packer.getTrnid());
        // 如果需要发送余额反馈
        if(!isSame&&balanceReconciliations!=null){
            // The limit applies only when feedback is sent; exactly 50 entries pass, and 51 throw
            // before any multidata element is added.
            if(balanceReconciliations.size()>50){
                throw new ReceiptException(ResManager.loadKDString("余额反馈条数不能超过50笔。", "ReconciliationPacker_0", "ebg-receipt-banks-boc-net", new Object[0]));
            }
            Element multiDataEl = JDomUtils.addChild(rq,"multidata");
            // Each entry becomes one confirmdata under the single multidata, in list order.
            balanceReconciliations.forEach(balanceReconciliation -> {
                        Element confirmDataEl = new Element("confirmdata");
                        String actacn = balanceReconciliation.getAccNo();
                        String bokbal = balanceReconciliation.getBokbal();
                        StringBuilder seqNo = new StringBuilder();
                        // A new voucher number is made for every entry by joining two generated
                        // sequences and the suffix "00".
                        seqNo.append(Sequence.gen16NumSequence()).append(Sequence.gen16NumSequence()).append("00");
                        String vchnum = seqNo.toString();
                        String amount = balanceReconciliation.getAmount();
                        String opreason = balanceReconciliation.getOpreason();
                        JDomUtils.addChild(confirmDataEl,"actacn",actacn);
                        JDomUtils.addChild(confirmDataEl,"bokbal",bokbal);
                        // 凭证号
                        JDomUtils.addChild(confirmDataEl,"vchnum",vchnum);
                        JDomUtils.addChild(confirmDataEl,"amount",amount);
                        // The modification date is today on the server clock, so all entries in
                        // one request share it.
                        JDomUtils.addChild(confirmDataEl,"moddate", LocalDateUtil.formatDate(LocalDate.now()));
                        //错账原因
                        JDomUtils.addChild(confirmDataEl,"opreason",opreason);

                        JDomUtils.addChild(multiDataEl,confirmDataEl);
                    }
            );
        }else{
            //无余额反馈时发送空的multidata/confirmdata
            Element multiDataEl = JDomUtils.addChild(rq,"multidata");
            // This branch runs when isSame is true or the list is null. An empty list with isSame
            // false goes the other branch and yields a multidata with no confirmdata.
            Element confirmDataEl = new Element("confirmdata");
            JDomUtils.addChild(multiDataEl,confirmDataEl);
        }
        // Rejection or acceptance of the feedback comes back through
        // ReconciliationParse.parseB2e0360.
        return JDomUtils.root2String(root,bocnetCommConfig.getCharset());
    }
    /**
     *获取Token
     * 缓存中有Token时直接使用，否则通过登录取Token并放入缓存
     */
    public String getToken() {
        String key = getKey();
        EBContext.getContext().getBankLoginID();
        // A missing or empty cached value triggers a fresh login below.
        String token = CosmicCache.get(key);

        if(EBGStringUtils.isEmpty(token)) {
            // The access taken here is released in the finally block even when getToken throws. An
            // exception from the release is caught, so it does not replace the token or the
            // original exception.
            LoginAccess la = LoginAccessManager.searchLock();
            try {
                // putIfAbsentWithExpire keeps a value another caller stored first, but this call
                // still returns the token it just fetched.
                token = la.getToken();
                // TOKEN操作
                CosmicCache.putIfAbsentWithExpire(key, token, timeout, TimeUnit.SECONDS);
            } finally {
                try {
                    la.unavailableRelease();
                } catch (Exception e) {
                }
            }
        }
        return token;
    }
    public String getKey(){
        String customID = EBContext.getContext().getCustomID();
        String BankLoginID = EBContext.getContext().getBankLoginID();
        // For customID "c1" and BankLoginID "b1" the key is "eb_c1_b1_token", so each customer and
        // login pair has its own cached token.
        String key = "eb_" + customID + "_" + BankLoginID + "_token";
        return key;
    }

    public Element createCommonRoot(String transCode, BOCNETCommConfig bocnetCommConfig) {
        // The token is fetched before any XML is built, so a login failure aborts the packing with
        // nothing built.
        String token = getToken();
        Element root = BocNetUtils.createRoot();
        // The head trnid and the body insid each call Packer.getTrnid separately.
        Element head = JDomUtils.addChild(root, "head");
        //终端号
        JDomUtils.addChild(head, "termid", bocnetCommConfig.getTermid());
        //交易识别码
        JDomUtils.addChild(head, "trnid",Packer.getTrnid());
        //客户编号
        JDomUtils.addChild(head, "custid", bocnetCommConfig.getCustid());
        //操作用户
        JDomUtils.addChild(head, "cusopr", bocnetCommConfig.getCusopr());
        //交易码
        JDomUtils.addChild(head, "trncod", transCode);
        // The token goes last in the head, after the transaction code.
        JDomUtils.addChild(head, "token", token);

        return root;
    }
}
