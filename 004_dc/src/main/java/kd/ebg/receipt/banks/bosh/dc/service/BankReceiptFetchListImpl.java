/*
 * First stage of a receipt task: for a task in PROCESSING state, it queries the bank for one
 * account and day. It downloads each listed receipt PDF over HTTP into a backup folder keyed by
 * channel, account and date. It returns one DownloadListDetail per record, carrying the file name
 * and the record as JSON in fileLink. The apsNoInterface parameter picks the query path. The first
 * download that throws ends the whole call, so no partial list is returned.
 */
package kd.ebg.receipt.banks.bosh.dc.service;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.receipt.banks.bosh.dc.service.api.receipt.BankReceiptImpl;
import kd.ebg.receipt.banks.bosh.dc.service.api.receipt.NewBankReceiptImpl;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.Packer;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.DownloadUtils;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);


    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }

        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }

        // Only PROCESSING tasks are handled here; DOWNLOADING tasks go to BankReceiptDownloadImpl.
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }

        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // 获取请求参数内容
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // The compact date (year, month, day digits) is used only for the backup path. File names
        // below use transDate.toString(), which is ISO yyyy-MM-dd with dashes.
        String transDateStr = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // 获取请求明细内容
        List<DownloadListDetail> result = new ArrayList<>(16);
        logger.info("获取电子回单请求信息：\n accNo = " + accNo + " and transDate = " + transDate + "\n");

        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("BOSH_DC", accNo, transDateStr);

        BankReceiptRequest req = buildReq(accNo, transDate);
        //查询回单码所用的接口
        String apsNoInterface = RequestContextUtils.getBankParameterValue("apsNoInterface");
        List<Map<String, String>> datas;
        //根据引擎参数使用不同接口查询回单列表
        if (apsNoInterface.contains("new")) {
            datas = new NewBankReceiptImpl().process(req);
        } else {
            BankReceiptResponseEB fetchResp = new BankReceiptImpl().doBiz(req);
            // An unchecked cast: the old interface's response data must be a list of string maps
            // holding keys such as ApsNo, Amount and DbCrdtFlg.
            datas = (List<Map<String, String>>) fetchResp.getData();
        }

        // Used only to number downloads in the log, starting at 1.
        int count = 1;

        String ip, port;
        // Host and exchange port are read once and reused for every record's download URL.
        ip = RequestContextUtils.getBankParameterValue("ip");
        port = RequestContextUtils.getBankParameterValue("exchangePort");
        for (Map<String, String> data : datas) {

            String dse_sessionId, serialNo, apsNo, OppAcctNo, Amount, Balance, DbCrdtFlg;
            String url, fileName;

            // The session id and a new sequence value are taken per record, so each download
            // request carries its own serialNo.
            dse_sessionId = RequestContextUtils.getRunningParam("dse_sessionId");
            serialNo = Sequence.gen8Sequence();
            apsNo = data.get("ApsNo");
            OppAcctNo = data.get("OppAcctNo");
            Amount = data.get("Amount");
            Balance = data.get("Balance");
            DbCrdtFlg = data.get("DbCrdtFlg");
            //文件名格式：回单码_账号_交易日期_对方账号_金额_余额_借贷标识.pdf
            fileName = apsNo + "_" + accNo + "_" + transDate + "_" + OppAcctNo + "_" + Amount + "_" + Balance + "_" + DbCrdtFlg + ".pdf";

            logger.info(String.format("文件名%s,当前下载编号>%s", fileName, count++));

            // Only ApsNo comes from the record; session id and serialNo identify the request to
            // the servlet.
            url = "http://" + ip + ":" + port + "/CM/APINewReceiptPdfDownLoadServlet?" +
                    "dse_sessionId=" + dse_sessionId +
                    "&serialNo=" + serialNo +
                    "&ApsNo=" + apsNo;

            // A failed download is logged and thrown, so the task fails and is fetched again.
            try {
                Map<String, String> headers = new HashMap<>(2);
                // When Packer.isCFCA() returns true, a Content-Type-CFCA header is added;
                // otherwise the headers map stays empty.
                if (Packer.isCFCA()) {
                    headers.put("Content-Type-CFCA", "123456");
                }
                DownloadUtils.download(url, fileName, bakFilePath, headers);
                logger.info("下载成功");
            } catch (Exception e) {
                logger.info("下载异常，错误原因" + e.getMessage());
                throw e;
            }

            //将回单完整信息设为列表详情json，用于之后match回单
            DownloadListDetail detail = new DownloadListDetail();

            // The whole record map goes into fileLink. The download stage then copies it to
            // receiptJson and feeds it to the match-number rule.
            detail.setFileLink(JSON.toJSONString(data));
            detail.setFileName(fileName);

            result.add(detail);
        }

        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * The request carries only account and date; both query implementations receive this same
     * object.
     */
    public BankReceiptRequest buildReq(String accNo, LocalDate localDate) {
        return BankReceiptRequest.builder().accNo(accNo).transDate(localDate).build();
    }


    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Must stay distinct from BOSH_BankReceiptDownload, the code of the other stage handler.
        return "BOSH_BankReceiptFetchListAndDownloadTheList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件列表","BankReceiptFetchListImpl_0","ebg-receipt-banks-bosh-dc");
    }
}
