/*
 * Mutable holder for one certificate record: identifiers, the file name, content and password, an
 * expiry time and alert settings. Each value is kept exactly as set through its own getter and
 * setter, with no checks and no link between fields.
 */
package kd.ebg.receipt.common.model;

import java.time.LocalDateTime;

import kd.sdk.annotation.SdkDeprecated;

public class CertInfo {

    private String customID;
    /**
     * Has no default, so getExpireTime returns null until setExpireTime is called; no time zone is
     * attached to the value.
     */
    private LocalDateTime expireTime;

    private boolean isAlert;
    /**
     * Kept as a String and not parsed here, so whatever format a caller stores is returned
     * unchanged.
     */
    private String alertDay;
    private String fileName;
    private String fileContent;
    private String certPassword;
    private String certID;

    /**
     * The getters for customID, fileContent and certID carry SdkDeprecated while their setters do
     * not.
     */
    @SdkDeprecated
    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(LocalDateTime expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isAlert() {
        return isAlert;
    }

    public void setAlert(boolean alert) {
        isAlert = alert;
    }

    public String getAlertDay() {
        return alertDay;
    }

    public void setAlertDay(String alertDay) {
        this.alertDay = alertDay;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @SdkDeprecated
    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }

    @SdkDeprecated
    public String getCertID() {
        return certID;
    }

    public void setCertID(String certID) {
        this.certID = certID;
    }
}
