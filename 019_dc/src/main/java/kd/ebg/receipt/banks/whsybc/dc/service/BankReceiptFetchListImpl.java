/*
 * Downloads one account's receipt PDFs for one day while its task is in PROCESSING status.
 * HisReceiptListQryImpl fetches every page of the day's receipt list. For each row,
 * HisReceiptUrlGetImpl is asked for a download address, and the whole row is passed on as its
 * request fields. The address is Base64-decoded from GBK bytes, and its scheme sets the
 * exchangeProtocol running parameter. The file is then saved into the account/date backup
 * directory under a name built from account, date and flow number. The response lists those file
 * names; rows with no address data are skipped, and a bad address aborts the whole call.
 */
package kd.ebg.receipt.banks.whsybc.dc.service;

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
import kd.ebg.receipt.banks.whsybc.dc.service.receipt.HisReceiptListQryImpl;
import kd.ebg.receipt.banks.whsybc.dc.service.receipt.HisReceiptUrlGetImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.DownloadUtils;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    private static final String RECEIPTSEPERATOR = "_";


    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        } else {
            Integer status = request.getTaskStatus();
            if (status == null) {
                return false;
            } else if (status != TaskStatus.PROCESSING.getId()) {
                return false;
            }
        }
        return true;
    }


    /**
     * 分页查询回单列表，逐笔获取下载地址并下载回单文件
     */
    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {

        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // The compact yyyyMMdd form is used both for the backup path and inside each file name.
        String transDateStr = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String bankVersionId = request.getBankVersionId();

        //回单存储路径
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, transDateStr);
        List<DownloadListDetail> result = new ArrayList<>(8);
        logger.info("获取电子回单请求信息：\n accNo = " + accNo + " and transDate = " + transDateStr + "\n");

        // requestStr "1" becomes StartSeq for the first page; the list query overwrites it on this
        // same request object to fetch later pages.
        BankReceiptRequest req = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).requestStr("1").build();
        List<Map<String, Object>> queries = new HisReceiptListQryImpl().process(req);
        for (Map<String, Object> query : queries) {
            StringBuilder fileName = new StringBuilder();
            String transferFlowNo = (String) query.get("transferFlowNo");
            // For account 123, date string D and flow number F9, the name is 123_D_F9.pdf; the
            // same name is used as both file name and link below.
            fileName.append(accNo).append(RECEIPTSEPERATOR).append(transDateStr).append(RECEIPTSEPERATOR).append(transferFlowNo).append(".pdf");


            // The row map from the list query is passed as paramsMap, so each of its fields is
            // sent again as a field of the address request.
            BankReceiptResponseEB queryResult = new HisReceiptUrlGetImpl().doBiz(BankReceiptRequest.builder().accNo(accNo).transDate(transDate).requestStr("1").paramsMap(query).build());
            // A null payload drops this row without adding anything to the result.
            if (Objects.isNull(queryResult.getData())) {
                continue;
            }
            String ds = (String) queryResult.getData();
            // An invalid Base64 payload throws IllegalArgumentException here, which the catch
            // below does not handle.
            byte[] urlByte = Base64.getDecoder().decode(ds);
            String url;
            try {
                url = new String(urlByte, "GBK");
                URL downloadUrl = new URL(url);
                String protocol = downloadUrl.getProtocol();
                logger.info("协议:{}", protocol);
                // The scheme is checked for each row, so the running parameter always matches the
                // address about to be downloaded; any scheme other than https counts as HTTP.
                if ("https".equalsIgnoreCase(protocol)) {
                    RequestContextUtils.setRunningParam("exchangeProtocol", "HTTPS");
                } else {
                    RequestContextUtils.setRunningParam("exchangeProtocol", "HTTP");
                }
            } catch (UnsupportedEncodingException | MalformedURLException e) {
                logger.error("解析回单下载地址异常", e);
                throw new ReceiptException(e);
            }
            DownloadUtils.download(url, fileName.toString(), bakFilePath);

            DownloadListDetail downloadListDetail = new DownloadListDetail();
            downloadListDetail.setFileName(fileName.toString());
            // The link holds the local file name, not the download address.
            downloadListDetail.setFileLink(fileName.toString());
            result.add(downloadListDetail);
        }
        logger.info(">>>>>>>>>齐商银行-{}-{}-回单记录数量：{}", accNo, transDate, result.size());

        // Succeeds with an empty list when the day has no receipts.
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件列表。", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-whsybc-dc");
    }


}
