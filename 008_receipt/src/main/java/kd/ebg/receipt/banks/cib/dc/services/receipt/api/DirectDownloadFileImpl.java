package kd.ebg.receipt.banks.cib.dc.services.receipt.api;

import java.net.MalformedURLException;
import java.net.URL;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.common.framework.communication.ReceiptProxyConnectionFactory;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

/**
 * The same GET /download?fileId=..&amp;fileName=.. as {@link DownloadFileImpl}, sent straight to the
 * bank's file service (receiptDownloadIp, else ip, and receiptDownloadPort) instead of being relayed
 * by the front-machine proxy; used when receipt_proxy_download_switch is off. The zip is written by
 * DownloadFileImpl.recv to the running params savePath/newFileName.
 */
public class DirectDownloadFileImpl extends DownloadFileImpl {

    private URL downloadUrl;

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String requestStr = super.pack(bankReceiptRequest);
        try {
            downloadUrl = new URL(bankReceiptRequest.getReceiptDownloadURL());
        } catch (MalformedURLException e) {
            throw new ReceiptException(String.format(ResManager.loadKDString("兴业银行回单下载地址不正确：%s。",
                    "DirectDownloadFileImpl_0", "ebg-receipt-banks-cib-dc", new Object[0]),
                    bankReceiptRequest.getReceiptDownloadURL()), e);
        }
        return requestStr;
    }

    /**
     * Points the connection at the download URL built by pack, with the GET method.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        if (downloadUrl != null && factory instanceof ReceiptProxyConnectionFactory) {
            ReceiptProxyConnectionFactory proxyFactory = (ReceiptProxyConnectionFactory) factory;
            String timeOut = proxyFactory.getProtocolKey().get("timeout");
            proxyFactory.createReceiptProxyConnection("HTTP", downloadUrl.getHost(),
                    String.valueOf(downloadUrl.getPort()), timeOut);
        }
        if (downloadUrl != null) {
            factory.setUri(downloadUrl.getFile());
            factory.setHttpHeader("Request Method", "GET");
        }
    }
}
