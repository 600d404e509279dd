/*
 * Mutable record of one monitored connection. receipt_way, ip, port, user, cipher and
 * private_cert_path say how to reach it, and monitor_status, error_msg and monitor_time hold the
 * outcome of its latest test. A new instance starts with status "A", and since status has no
 * setter it keeps that value for the life of the object.
 */
package kd.ebg.receipt.common.model.monitor;

import java.time.LocalDateTime;

/**
 * A connection of the receipt file pickup being watched (front-machine proxy or SFTP server), with
 * the result of its last test. cipher holds the plain password; it is stored encrypted.
 */
public class ReceiptConnectMonitorInfo {

    private long id;
    /**
     * Record status; "A" for an active record.
     */
    private String status = "A";
    /**
     * createtime and modifytime have setters only; nothing in this class reads them back.
     */
    private LocalDateTime createtime;
    private LocalDateTime modifytime;
    /**
     * ReceiptPushWayEnum code.
     */
    private String receipt_way;
    private String ip;
    /**
     * Held as text, so no numeric or range check is made here.
     */
    private String port;
    private String user;
    private String cipher;
    /**
     * Outcome of the latest test; its codes are not defined in this class.
     */
    private String monitor_status;
    private String error_msg;
    /**
     * Path of a private certificate file; only the path is kept here, not the file content.
     */
    private String private_cert_path;
    /**
     * Time of the latest test.
     */
    private LocalDateTime monitor_time;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setCreatetime(LocalDateTime createtime) {
        this.createtime = createtime;
    }

    public void setModifytime(LocalDateTime modifytime) {
        this.modifytime = modifytime;
    }

    public String getReceipt_way() {
        return receipt_way;
    }

    public void setReceipt_way(String receipt_way) {
        this.receipt_way = receipt_way;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getCipher() {
        return cipher;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    public String getMonitor_status() {
        return monitor_status;
    }

    public void setMonitor_status(String monitor_status) {
        this.monitor_status = monitor_status;
    }

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public String getPrivate_cert_path() {
        return private_cert_path;
    }

    public void setPrivate_cert_path(String private_cert_path) {
        this.private_cert_path = private_cert_path;
    }

    public LocalDateTime getMonitor_time() {
        return monitor_time;
    }

    public void setMonitor_time(LocalDateTime monitor_time) {
        this.monitor_time = monitor_time;
    }
}
