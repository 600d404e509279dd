/*
 * Stores and reads receipt connection-monitor records in the receipt_connect_monitor entity
 * through the platform's save, load and delete helpers, converting each row to and from
 * ReceiptConnectMonitorInfo. toInfo and packDynamicObject are the single mapping pair:
 * packDynamicObject encrypts the password on the way in, and toInfo passes it back through AESUtil
 * on the way out. insertMonitorRecordByBankVersionAndBankLogin builds a record from a bank login's
 * FTP configuration. Under a per-login lock it then replaces any matching record by deleting it
 * and saving the new one.
 */
package kd.ebg.receipt.common.model.repository.monitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.lock.FEPAccess;
import kd.ebg.egf.common.framework.lock.FEPAccessUtil;
import kd.ebg.egf.common.utils.AESUtil;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.constant.monitor.ReceiptPushWayEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.model.monitor.ReceiptConnectMonitorInfo;

/**
 * 回单连接
 */
@Component
public class ReceiptConnectMonitorRepository {

    private final static String ENTITY = "receipt_connect_monitor";
    /**
     * Column list used by every load in this class; a field that toInfo reads must also be listed
     * here to be loaded.
     */
    private static final String SELECT_ALL_PROPERTIES = "id,status,creator,modifier,enable,createtime,modifytime,receipt_way,ip,port,user,password,monitor_status,error_msg,private_cert_path,monitor_time";


    /**
     * Always inserts, because passing null makes packDynamicObject build a new object with
     * createtime set; the returned info is read from the saved object, not from the argument.
     */
    public ReceiptConnectMonitorInfo save(ReceiptConnectMonitorInfo info) {
        DynamicObject dynamicObject = packDynamicObject(null, info);
        DynamicObject[] resultArray = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return toInfo(resultArray[0]);
    }


    /**
     * 查询状态为A的连接
     */
    public List<ReceiptConnectMonitorInfo> selectAll() {
        // Only rows whose status is A are returned; the result is an empty list, never null, when
        // none match.
        QFilter filter = QFilter.of("status=?", "A");
        DynamicObject[] resultArray = BusinessDataServiceHelper.load(ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        List<ReceiptConnectMonitorInfo> result = new ArrayList<>(16);
        for (DynamicObject dy : resultArray) {
            ReceiptConnectMonitorInfo receiptConnectMonitorInfo = toInfo(dy);
            result.add(receiptConnectMonitorInfo);
        }
        return result;
    }


    public void update(ReceiptConnectMonitorInfo info) {
        // The stored row is loaded first and every mapped field is overwritten from info; if no
        // row has this id, the null result makes packDynamicObject build a fresh object instead.
        DynamicObject dynamicObject = findOneById(info.getId());
        dynamicObject = packDynamicObject(dynamicObject, info);
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    public void deleteById(Long id) {
        // A null id is ignored and no delete is issued.
        if (id != null) {
            QFilter filter = QFilter.of("id=?", id);
            DeleteServiceHelper.delete(ENTITY, filter.toArray());
        }
    }

    public void delete(ReceiptConnectMonitorInfo info) {
        long id = info.getId();
        QFilter filter = QFilter.of("id=?", id);
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
    }

    /**
     * Returns the raw row, or null when none has the id; findById and update build on it.
     */
    public DynamicObject findOneById(long id) {
        QFilter filter = QFilter.of("id=?", id);
        return BusinessDataServiceHelper.loadSingle(ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
    }


    public ReceiptConnectMonitorInfo findById(long id) {
        DynamicObject dynamicObject = findOneById(id);
        if (dynamicObject != null) {
            return toInfo(dynamicObject);
        }
        return null;
    }


    /**
     * All three filters must match; when several rows match, only the first one returned is
     * converted. This is the lookup used for bank-login records, where the user is not part of the
     * key.
     */
    public ReceiptConnectMonitorInfo findInfoByWayAndIpAndPort(String way, String ip, String port) {
        DynamicObject[] dynamicObjectCollection = BusinessDataServiceHelper.load(ENTITY, SELECT_ALL_PROPERTIES,
                new QFilter[]{new QFilter("receipt_way", "=", way),
                        new QFilter("ip", "=", ip),
                        new QFilter("port", "=", port)
                });
        if (dynamicObjectCollection == null || dynamicObjectCollection.length == 0) {
            return null;
        }
        return toInfo(dynamicObjectCollection[0]);
    }

    /**
     * Same lookup with the user added, used for SFTP records so that two accounts on one host and
     * port are kept apart.
     */
    public ReceiptConnectMonitorInfo findInfoByWayAndIpAndPortAndUserName(String way, String ip, String port, String userName) {
        DynamicObject[] dynamicObjectCollection = BusinessDataServiceHelper.load(ENTITY, SELECT_ALL_PROPERTIES,
                new QFilter[]{
                        new QFilter("receipt_way", "=", way),
                        new QFilter("ip", "=", ip),
                        new QFilter("port", "=", port),
                        new QFilter("user", "=", userName)
                });
        if (dynamicObjectCollection == null || dynamicObjectCollection.length == 0) {
            return null;
        }
        return toInfo(dynamicObjectCollection[0]);
    }


    /**
     * Status, enable, creator and modifier are not copied back. monitor_time stays unset when the
     * column is null, and password is decoded only when present, so an empty column leaves cipher
     * unset.
     */
    private ReceiptConnectMonitorInfo toInfo(DynamicObject dynamicObject) {
        ReceiptConnectMonitorInfo info = new ReceiptConnectMonitorInfo();
        info.setId(dynamicObject.getLong("id"));
        info.setModifytime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("modifytime")));
        info.setCreatetime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("createtime")));

        Date monitorTime = dynamicObject.getDate("monitor_time");
        if (monitorTime != null) {
            info.setMonitor_time(LocalDateUtil.date2LocalDateTime(monitorTime));
        }

        String cipher = dynamicObject.getString("password");
        if (EBGStringUtils.isNotEmpty(cipher)) {
            cipher = AESUtil.unencryptedDesEncrypt(cipher, null);
            info.setCipher(cipher);
        }
        info.setReceipt_way(dynamicObject.getString("receipt_way"));
        info.setIp(dynamicObject.getString("ip"));
        info.setPort(dynamicObject.getString("port"));
        info.setUser(dynamicObject.getString("user"));
        info.setMonitor_status(dynamicObject.getString("monitor_status"));
        info.setError_msg(dynamicObject.getString("error_msg"));
        info.setPrivate_cert_path(dynamicObject.getString("private_cert_path"));
        return info;
    }


    /**
     * With null, a new entity object is created and gets createtime; otherwise the loaded row
     * keeps its createtime and has its id set again from info. Each call stamps modifytime, sets
     * both creator and modifier to the current account and forces enable to 1.
     */
    private DynamicObject packDynamicObject(DynamicObject dynamicObject, ReceiptConnectMonitorInfo info) {
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            dynamicObject.set("createtime", new Date());
        } else {
            dynamicObject.set("id", info.getId());
        }
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("status", info.getStatus());
        dynamicObject.set("creator", RequestContext.get().getAccountId());
        dynamicObject.set("modifier", RequestContext.get().getAccountId());
        dynamicObject.set("enable", "1");
        dynamicObject.set("receipt_way", info.getReceipt_way());
        dynamicObject.set("ip", info.getIp());
        dynamicObject.set("port", info.getPort());
        dynamicObject.set("user", info.getUser());

        // Only a non-empty cipher is encrypted and written, so saving with a blank cipher keeps
        // whatever password the row already had.
        String cipher = info.getCipher();
        if (EBGStringUtils.isNotEmpty(cipher)) {
            cipher = AESUtil.encrypt(cipher);
            dynamicObject.set("password", cipher);
        }

        dynamicObject.set("monitor_status", info.getMonitor_status());
        dynamicObject.set("error_msg", info.getError_msg());
        dynamicObject.set("private_cert_path", info.getPrivate_cert_path());
        // The info's monitor time acts only as a flag: when it is non-null, the stored value
        // becomes the current time, not the value carried in info.
        if (info.getMonitor_time() != null) {
            dynamicObject.set("monitor_time", new Date());
        }
        return dynamicObject;
    }


    /**
     * 插入连接监控记录
     */
    public void insertMonitorRecordByBankVersionAndBankLogin(String bankVersion, String bankLogin) {
        // The EBContext must be set before the config lookup below; the outer finally clears it
        // whether or not a record is written.
        EBContext ebContext = EBContext.builder().bankVersionID(bankVersion).bankLoginID(bankLogin).customID(RequestContext.get().getTenantId()).build();
        EBContext.setContext(ebContext);
        try {
            BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);
            ReceiptConnectMonitorInfo info = new ReceiptConnectMonitorInfo();
            // Only sftp and bank_login are mapped: sftp takes host, port, user, password and cert
            // path, and bank_login takes the front proxy address.
            if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                info.setIp(bankFtpProperties.getBankFtpIP());
                info.setPort(bankFtpProperties.getBankFtpPort()+"");
                info.setPrivate_cert_path(bankFtpProperties.getCertPath());
                info.setUser(bankFtpProperties.getUserName());
                info.setCipher(bankFtpProperties.getPassword());
                info.setReceipt_way(ReceiptPushWayEnum.SFTP.getCode());
            }
            if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
                info.setReceipt_way(ReceiptPushWayEnum.BANK_LOGIN.getCode());
                info.setIp(bankFtpProperties.getFrontProxyIP());
                info.setPort(bankFtpProperties.getFrontProxyPort()+"");
            }
            // Any other achieve way, or a config without an address, leaves ip or port empty, and
            // the method returns without writing anything.
            if (StringUtils.isEmpty(info.getIp()) || StringUtils.isEmpty(info.getPort())) {
                return;
            }
            // The lock key is the bank login plus _monitor; a null access skips the write
            // entirely, and a held lock is released in finally even if the lookup or save fails.
            FEPAccess access = FEPAccessUtil.access(bankVersion, bankLogin + "_monitor");
            if (Objects.nonNull(access)) {
                try {
                    ReceiptConnectMonitorInfo dbMonitorRecord=null;
                    // A matching record is deleted and a new one saved, so the row is replaced
                    // rather than updated in place and its createtime becomes the current time.
                    if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) dbMonitorRecord = findInfoByWayAndIpAndPortAndUserName(info.getReceipt_way(), info.getIp(), info.getPort(), info.getUser());
                    else dbMonitorRecord = findInfoByWayAndIpAndPort(info.getReceipt_way(), info.getIp(), info.getPort());
                    if (dbMonitorRecord != null) this.delete(dbMonitorRecord);
                    this.save(info);
                } catch (Exception e) {
                    throw EBExceiptionUtil.serviceException(e);
                } finally {
                    access.release();
                }
            }
        } finally {
            EBContext.destroy();
        }
    }

}
