/*
 * Runs the list stage of a receipt task for one account and one day. The stage gathers every page
 * of the bank's receipt list through HisReceiptListQryImpl and gives each record a file name. If
 * an already uploaded detail has that name, the stage reuses it. Otherwise it asks
 * HisReceiptUrlGetImpl for the Base64 download address, decodes it and downloads the file into the
 * backup directory. One countMap, shared across the rows of a single call, numbers repeated flow
 * numbers, so the suffixes follow the order in which the bank lists the rows.
 */
package kd.ebg.receipt.banks.dybc.dc.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.dybc.dc.service.receipt.HisReceiptListQryImpl;
import kd.ebg.receipt.banks.dybc.dc.service.receipt.HisReceiptUrlGetImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.DownloadUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 回单列表获取阶段（PROCESSING）：分页查询一个账号一天的回单列表，逐笔查询下载地址，把回单文件下载到备份目录。
 * 文件名为 账号_yyyyMMdd_转账流水号.pdf，同名的第二笔起加 _0001、_0002 ...；文件链接保存该笔记录的 JSON，
 * 下载阶段用它生成回单匹配 JSON。
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * Separates account, date and flow number in a file name, and also comes before the numeric
     * suffix of a repeated name.
     */
    private static final String RECEIPTSEPERATOR = "_";

    /**
     * Filled by init; doBiz calls init itself, so the bean is looked up again on every call.
     */
    public DownloadListDetailService downloadListDetailService;

    @Override
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request or a null status never matches this handler.
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        // Selects only tasks whose status id equals PROCESSING.
        return status == TaskStatus.PROCESSING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // Called here so the service field is set even if the framework has not called init first.
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // File names use the compact date, e.g. 2024-05-01 becomes 20240501.
        String transDateStr = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The directory depends on bank version, account and the date as LocalDateUtil formats it;
        // downloads and later reuse look there.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(request.getBankVersionId(), accNo, LocalDateUtil.formatDate(transDate));
        logger.info("获取电子回单请求信息：\n accNo = " + accNo + " and transDate = " + transDateStr + "\n");

        // 已上传成功的回单按文件名复用，不再下载
        Map<String, DownloadListDetail> existMap = Maps.newHashMapWithExpectedSize(1);
        // Without a task id nothing is reused, and every listed row is downloaded.
        if (request.getTaskId() != null) {
            for (DownloadListDetail detail : downloadListDetailService.selectByRefId(request.getTaskId())) {
                // Only details flagged as uploaded enter the map; if two such details share a
                // name, the later one wins.
                if (detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
                    existMap.put(detail.getFileName(), detail);
                }
            }
        }

        // 首页 StartSeq 为 "1"，列表查询翻页时改写请求串
        BankReceiptRequest listReq = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).requestStr("1").build();
        // Pages until the bank reports no more results; paging rewrites listReq's request string,
        // so listReq is not reused afterwards.
        List<Map<String, Object>> rows = new HisReceiptListQryImpl().process(listReq);

        List<DownloadListDetail> result = new ArrayList<>(rows.size());
        // Keyed by the name without suffix; it lives for this call only, so numbering restarts on
        // each run.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(rows.size());
        for (Map<String, Object> row : rows) {
            // The name is built before the reuse check, so reused rows still advance the counter
            // and later suffixes stay the same as in an earlier run with the same order.
            String fileName = packFileName(accNo, transDateStr, (String) row.get("transferFlowNo"), countMap);
            if (existMap.containsKey(fileName)) {
                // A reused detail keeps its stored upload state; no address query or download is
                // made for it.
                result.add(existMap.get(fileName));
                continue;
            }
            // The whole row goes in as paramsMap, so every listed field is echoed back to the
            // bank.
            BankReceiptRequest urlReq = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).requestStr("1").paramsMap(row).build();
            BankReceiptResponseEB urlResp = new HisReceiptUrlGetImpl().doBiz(urlReq);
            // A null address leaves this row out of the result altogether.
            if (Objects.isNull(urlResp.getData())) {
                continue;
            }
            // Decoding also sets the exchangeProtocol running parameter that the download below
            // uses.
            String url = decodeUrl((String) urlResp.getData());
            // 下载失败只记日志，该笔仍放入列表：下载阶段找不到文件时任务会重试
            try {
                // Writes the file named fileName into bakFilePath.
                DownloadUtils.download(url, fileName, bakFilePath);
            } catch (Exception e) {
                logger.error("回单文件下载失败：" + fileName, e);
            }
            DownloadListDetail detail = new DownloadListDetail();
            detail.setFileName(fileName);
            // The row is kept as JSON so the download stage can rebuild the receipt's match data
            // without asking the bank again.
            detail.setFileLink(JSON.toJSONString(row));
            result.add(detail);
        }
        logger.info(">>>>>>>>>东营银行-{}-{}-回单记录数量：{}", accNo, transDate, result.size());
        // The result holds both reused details and new ones, in list order.
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 下载地址是 GBK 文本的 Base64；按地址的协议设置下载用的 exchangeProtocol（https 以外都按 HTTP）。
     */
    public static String decodeUrl(String base64Url) {
        try {
            // Trimmed first because the basic Base64 decoder rejects whitespace with
            // IllegalArgumentException.
            String url = new String(Base64.getDecoder().decode(base64Url.trim()), "GBK");
            // Throws MalformedURLException when the decoded text has no known protocol.
            String protocol = new URL(url).getProtocol();
            if ("https".equalsIgnoreCase(protocol)) {
                RequestContextUtils.setRunningParam("exchangeProtocol", "HTTPS");
            } else {
                RequestContextUtils.setRunningParam("exchangeProtocol", "HTTP");
            }
            return url;
        } catch (UnsupportedEncodingException | MalformedURLException | IllegalArgumentException e) {
            logger.error("解析回单下载地址异常", e);
            throw new ReceiptException(e);
        }
    }

    /**
     * 账号_日期_流水号.pdf；同一列表中重复的名称从第二个起加 _0001、_0002 ...
     */
    public static String packFileName(String accNo, String transDateStr, String transferFlowNo, Map<String, Integer> countMap) {
        StringBuilder fileName = new StringBuilder();
        // For example, ("A", "20240501", "F1") gives the base "A_20240501_F1".
        fileName.append(accNo).append(RECEIPTSEPERATOR).append(transDateStr).append(RECEIPTSEPERATOR).append(transferFlowNo);
        String base = fileName.toString();
        // The map holds how many copies of a base came before: 0 after the first, 1 after the
        // second.
        if (countMap.containsKey(base)) {
            // The second "F1" stores 1 and gets "_0001"; the third stores 2 and gets "_0002".
            int recount = countMap.get(base) + 1;
            countMap.put(base, recount);
            // Four-digit padding; a count above 9999 simply prints wider.
            fileName.append(RECEIPTSEPERATOR).append(String.format("%04d", recount));
        } else {
            // The first occurrence has no suffix and starts the count at 0.
            countMap.put(base, 0);
        }
        return fileName.append(".pdf").toString();
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Business code that identifies this handler.
        return "DYBC_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        // Localized description loaded from this module's resource bundle.
        return ResManager.loadKDString("获取回单文件列表。", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-dybc-dc", new Object[0]);
    }
}
