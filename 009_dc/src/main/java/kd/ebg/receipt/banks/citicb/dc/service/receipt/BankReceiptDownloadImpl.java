/*
 * Downloads receipt files for tasks in the downloading state and returns the list of saved
 * receipts. doBiz loads the task's download-list entries and keeps already uploaded entries from
 * past days as they are. For the other entries it calls download, which builds a GBK XML request,
 * sends it through the receipt request API, parses the reply, writes the Base64 zip into the
 * account's backup folder, unpacks it and moves the matching receipt files next to it under new
 * names. Entries for the current day are reset to not uploaded and saved back, so they are
 * uploaded again.
 */
package kd.ebg.receipt.banks.citicb.dc.service.receipt;

import static kd.ebg.receipt.banks.citicb.dc.constants.CiticbDcConstants.OFD;
import static kd.ebg.receipt.banks.citicb.dc.constants.CiticbDcConstants.PDF;
import static kd.ebg.receipt.banks.citicb.dc.constants.CiticbDcConstants.REPEAT;
import static kd.ebg.receipt.banks.citicb.dc.constants.CiticbDcConstants.SEPERATOR;

import com.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.citicb.dc.constants.CiticbDcConstants;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.api.BankReceiptDownRequestImpl;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.util.ReceiptDetailUtil;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.util.ReceiptFilter;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.jdom2.Document;
import org.jdom2.Element;

public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {


    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Both services are looked up in init, which doBiz calls first; they stay null until then.
     */
    public DownloadListDetailService downloadListDetailService;
    public EBCReceiptInfoJsonService receiptInfoJsonService;


    /**
     * Action code written into every download request; parse also names it in its error text.
     */
    private static final String TRANSCODE = "DLEDCDTD";


    /**
     * Status value that parse treats as success, compared ignoring case; it equals
     * CiticbDcConstants.SUCCESS.
     */
    private static final String SUCCESS = "AAAAAAA";


    //初始化，主要目的是加载spring context
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);

    }

    /**
     * Claims a request only when its task status equals the DOWNLOADING id; a null request or null
     * status gives false, and the null check must come first because the comparison unboxes the
     * status.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    /**
     * Returns a successful response holding every detail downloaded or carried over; a
     * ReceiptException from download is not caught here and ends the whole run.
     */
    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        long taskId = request.getTaskId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLogin = request.getBankLoginId();
        String transDateStr = LocalDateUtil.formatDate(transDate);

        //获取要下载的文件列表
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);

        // Downloaded zips, unpacked folders and renamed receipts all go into this per-account,
        // per-day backup folder.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(CiticbDcConstants.VERSION_ID, accNo, transDateStr);
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);

        BankLoginProperties loginProperties = EBConfigBuilder.getInstance().buildConfig(BankLoginProperties.class, bankLogin);

        CITICBDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(CITICBDCCommConfig.class, bankLogin);

        List<DownloadListDetail> result = new ArrayList<>(16);
        // Compared with the system date, so a task for the current day downloads again even
        // entries that were already uploaded.
        boolean isToday = LocalDate.now().equals(transDate);
        for (DownloadListDetail detail : downloadListDetails) {
            // 历史数据的直接放入返回集合
            if (detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId() && !isToday) {
                result.add(detail);
                // 重复回单的也放入不去下载
            } else if (!detail.getFileName().contains("repeat")) {
                List<DownloadListDetail> downloadListDetailList = download(detail, bakFilePath, loginProperties, bankFtpProperties, config);
                result.addAll(downloadListDetailList);
            }
            // 当天的都要放入进行上传
            if (isToday) {
                // The flag is reset after the download call, and only entries of the current day
                // are changed; only in that case is the list saved below.
                detail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
            }
        }
        if (isToday) {
            //更新回单下载信息
            downloadListDetailService.updateAll(downloadListDetails);
        }

        return BankReceiptHandleResponseEB.success(result);
    }


    /**
     * Fetches one entry's receipt and returns one DownloadListDetail per saved file, or an empty
     * list when the entry has no file link or the reply lacks a file name or content. Example with
     * PDF configured and entry name r.pdf: three PDFs in the zip become r.pdf, r-1-repeat.pdf and
     * r-2-repeat.pdf, each carrying the original file link.
     */
    public List<DownloadListDetail> download(DownloadListDetail detail, String destFolder, BankLoginProperties loginProperties,
                                             BankFtpProperties bankFtpProperties, CITICBDCCommConfig config) {
        String fileName = detail.getFileLink();
        String newFileName = detail.getFileName();
        List<DownloadListDetail> result = new ArrayList<>(1);
        ReceiptFilter receiptFilter = new ReceiptFilter(config.getReceiptFileType());

        if (fileName != null && fileName.length() > 0) {
            // Receipt number, business type and account are all derived from the file link, not
            // from the detail's other fields.
            String receiptNo = ReceiptDetailUtil.getReciptNo(detail.getFileLink());
            String receiptType = ReceiptDetailUtil.getBusiType(detail.getFileLink());
            String accNo = ReceiptDetailUtil.getAccNo(detail.getFileLink());
            LocalDate transDate = detail.getTransDate();
            String request = getDownLoadRequest(accNo, receiptNo, receiptType, transDate, config);
            // 调用回单文件下载共享接口
            BankReceiptRequest receiptRequest = BankReceiptRequest.builder().requestStr(request).build();
            IBankReceipt iBankReceipt = new BankReceiptDownRequestImpl();
            String response = (String) iBankReceipt.doBiz(receiptRequest).getData();
            //对返回结果中的XML标记进行解析
            Map<String, String> map = parse(response);
            // parse throws on any non-success status, so reaching this check means the bank
            // reported success.
            if (map.containsKey("fileName") && map.containsKey("fileContent")) {
                String zipName = map.get("fileName");
                // Both the zip path and the unpack folder must resolve strictly inside the backup
                // folder before anything is written.
                checkInsideFolder(destFolder, zipName);
                checkInsideFolder(destFolder, zipName.replace(".zip", ""));
                String unZipDir = destFolder + File.separator + zipName.replace(".zip", "");
                String filePath = destFolder + File.separator + zipName;

                //base64解码
                String fileContent = map.get("fileContent");
                if (fileContent.length() <= 0) {
                    throw new ReceiptException(ResManager.loadKDString("文件内容为空", "BankReceiptDownloadImpl_2", "ebg-receipt-banks-citicb-dc", new Object[0]));
                }
                if (!FileCommonUtils.base64ToFile(fileContent, filePath)) {
                    throw new ReceiptException(ResManager.loadKDString("Base64解码发生错误，文件保存失败。", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-citicb-dc", new Object[0]));
                }

                // Obtained before unzipping so the zip itself can be deleted at the end.
                File sourceFile = FileCommonUtils.getFileByPath(filePath);
                //数据解压缩
                if (!GZFileUtils.unZipFiles(filePath, unZipDir))
                    throw new ReceiptException(ResManager.loadKDString("ZIP文件解压缩失败。", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-citicb-dc", new Object[0]));

                File unZipFile = FileCommonUtils.getFileByPath(unZipDir);
                // Extension given to renamed extra files; any configured type other than OFD gives
                // pdf.
                String receiptFileType = "pdf";
                if (Objects.equals(OFD, config.getReceiptFileType())) {
                    receiptFileType = "ofd";
                }
                if (unZipFile.isDirectory()) {
                    // The filter is built from the configured type and decides which unpacked
                    // files are considered; size counts only those.
                    File[] files = unZipFile.listFiles(receiptFilter);
                    int size = files.length;
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        String receiptFileName = newFileName;
                        // The first file keeps the entry's name; each later one gets -index-repeat
                        // and the configured extension, which lets doBiz skip it on later runs.
                        if (size > 1 && i > 0) {
                            receiptFileName = newFileName.replace(".pdf", "").replace(".ofd", "");
                            receiptFileName = receiptFileName + SEPERATOR + i + SEPERATOR + REPEAT + "." + receiptFileType;
                        }
                        DownloadListDetail downloadListDetail = new DownloadListDetail();
                        downloadListDetail.setFileName(receiptFileName);
                        downloadListDetail.setFileLink(detail.getFileLink());
                        // A file is moved and reported only when its extension matches the
                        // configured type, ignoring case; other files stay in the unpack folder.
                        if (Objects.equals(config.getReceiptFileType(), OFD) && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".ofd")) {
                            FileCommonUtils.moveFile(file, destFolder, receiptFileName);
                            result.add(downloadListDetail);
                        }
                        if (Objects.equals(config.getReceiptFileType(), PDF) && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                            FileCommonUtils.moveFile(file, destFolder, receiptFileName);
                            result.add(downloadListDetail);
                        }
                    }
                }

                // Failing to delete the zip only logs a warning; the collected results are still
                // returned.
                if (!sourceFile.delete()) {
                    logger.warn("删除压缩文件：{}发生异常。", sourceFile.getAbsolutePath());
                } else {
                    logger.info("删除压缩文件：{}成功。", sourceFile.getAbsolutePath());
                }

                // The outcome of removing the unpack folder is only logged, never checked.
                boolean isDelete = unZipFile.delete();
                logger.info("删除文件：{}-{}", unZipFile.getName(), isDelete);
            }
        }
        return result;
    }

    /**
     * Rejects names that leave the folder or point at it. Example: folder /bak with a.zip gives
     * /bak/a.zip and passes; ../x.zip normalizes to /x.zip and throws; an empty name resolves to
     * /bak itself and throws.
     */
    private static void checkInsideFolder(String folder, String name) {
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new ReceiptException("Invalid file name: " + name);
        }
    }

    /**
     * Builds the single-row GBK XML request for one receipt; user name and bank id come from the
     * config's list-fetch settings.
     */
    private String getDownLoadRequest(String accNo, String receiptNo, String receiptType, LocalDate transDate, CITICBDCCommConfig config) {
        String userId = config.getReceipFitchList_userId();
        String clientId = config.getReceipFitchList_clientId();

        Element root = JDomExtUtils.createRoot("stream");
        JDomUtils.addChild(root, "action", TRANSCODE);
        JDomUtils.addChild(root, "userName", userId);
        JDomUtils.addChild(root, "bankId", clientId);
        //如果日期是当前日期，isCurrDay为1，如果不是当前日期，isCurrDay为2
        String now = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Both dates use the yyyyMMdd pattern, so the string comparison is by calendar day only.
        String tDate = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        JDomUtils.addChild(root, "isCurrDay", now.equals(tDate) ? "1" : "2");
        JDomUtils.addChild(root, "accNo", accNo);

        // OFD is requested as fileType 2; every other configured value requests 1.
        if (Objects.equals(config.getReceiptFileType(), OFD)) {
            JDomUtils.addChild(root, "fileType", "2");
        } else {
            JDomUtils.addChild(root, "fileType", "1");
        }

        Element list = JDomUtils.addChild(root, "list");
        list.setAttribute("name", "userDataList");
        Element row = JDomUtils.addChild(list, "row");
        JDomUtils.addChild(row, "brSeqNo", receiptNo);
        JDomUtils.addChild(row, "billType", receiptType);

        return JDomExtUtils.doc2StrGBK(new Document(root));
    }

    /**
     * Parses the GBK reply; on success it returns pdfName, fileName, fileContent and size,
     * otherwise it throws ReceiptException carrying the bank's status and status text.
     */
    private Map<String, String> parse(String response) {
        Map<String, String> result = Maps.newHashMapWithExpectedSize(8);
        Element root = JDomExtUtils.str2DocGBK(response).getRootElement();
        String status = JDomExtUtils.getChildText(root, "status");
        String statusText = JDomExtUtils.getChildText(root, "statusText");
        if (SUCCESS.equalsIgnoreCase(status)) {
            Element list = JDomExtUtils.getChildElement(root, "list");
            Element row = JDomExtUtils.getChildElement(list, "row");
            // pdfName is read from the first row of the list only and is not used by download.
            String pdfName = JDomExtUtils.getChildElement(row, "pdfName").getTextTrim();
            String fileName = JDomExtUtils.getChildElement(root, "fileName").getTextTrim();
            // The reply tag is spelled fileConTent; its text is stored under fileContent, the key
            // download looks up.
            String fileContent = JDomExtUtils.getChildElement(root, "fileConTent").getTextTrim();
            String size = JDomExtUtils.getChildElement(root, "size").getTextTrim();

            result.put("pdfName", pdfName);
            result.put("fileName", fileName);
            result.put("fileContent", fileContent);
            result.put("size", size);
            return result;
        } else {
            throw new ReceiptException(String.format(ResManager.loadKDString("调用DLEDCDTD接口获取到银行返回的错误报文，银行返回码[%1$s]：%2$s。", "BankReceiptDownloadImpl_5", "ebg-receipt-banks-citicb-dc", new Object[0]), status, statusText));
        }
    }

    /**
     * Returns null; no developer is recorded for this handler.
     */
    public String getDeveloper() {
        return null;
    }

    /**
     * Fixed business code that identifies this handler.
     */
    public String getBizCode() {
        return "ZSB_DC_BankReceiptDownload";
    }

    /**
     * Localized description loaded through ResManager from this module's resources.
     */
    public String getBizDesc() {
        return ResManager.loadKDString("浙商银行直连版回单文件下载", "BankReceiptDownloadImpl_4", "ebg-receipt-banks-citicb-dc", new Object[0]);
    }
}
