package kd.ebg.receipt.business.receipt.bank.frontProxy;

import kd.ebg.receipt.common.core.utils.EBGStringUtils;

/**
 * Envelope sent as JSON to the front proxy's receipt file port: the proxy sends data to remoteURL
 * with httpMethod and httpHeaders (or over TCP when proxyType is tcp), and answers
 * {code, message, data} with the bank's reply as Base64.
 */
public class EBGReceiptRequest {
    private String bankVersion;
    private String fileName;
    private String fileType;
    /**
     * Request body for the bank, in remoteEncode.
     */
    private String data;
    private String remoteEncode;
    private String remoteURL;
    private String httpMethod;
    /**
     * HTTP headers for the bank as a JSON object.
     */
    private String httpHeaders;
    /**
     * Protocol towards the bank: http, https or tcp.
     */
    private String proxyType;

    /**
     * Address of the bank for the proxy: scheme://ip:port/uri, the scheme from proxyType (http when
     * unset). A tcp address has no uri.
     */
    public String getUrl(String ip, String port, String uri) {
        String scheme = EBGStringUtils.isEmpty(proxyType) ? "http" : proxyType.toLowerCase();
        StringBuilder url = new StringBuilder(scheme).append("://").append(ip);
        if (EBGStringUtils.isNotEmpty(port)) {
            url.append(':').append(port);
        }
        if (!"tcp".equals(scheme) && EBGStringUtils.isNotEmpty(uri)) {
            if (!uri.startsWith("/")) {
                url.append('/');
            }
            url.append(uri);
        }
        return url.toString();
    }

    public String getBankVersion() {
        return bankVersion;
    }

    public void setBankVersion(String bankVersion) {
        this.bankVersion = bankVersion;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getRemoteEncode() {
        return remoteEncode;
    }

    public void setRemoteEncode(String remoteEncode) {
        this.remoteEncode = remoteEncode;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public void setRemoteURL(String remoteURL) {
        this.remoteURL = remoteURL;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(String httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }
}
