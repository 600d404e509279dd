/*
 * Stores and retrieves bank certificate records in the aqap_bd_cert entity. Reads either return
 * one CertInfo built from the first matching row or hand back whole entity arrays filtered by
 * certificate type, bank version or account. All writes go through saveCert, which copies a
 * CertInfo onto a DynamicObject and saves it. For addCert that object is a freshly created entity;
 * for updateCert it is one the caller already loaded, for example from loadCertByType.
 */
package kd.ebg.receipt.common.model.repository;

import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.constant.CertType;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.model.CertInfo;

/**
 * 证书数据库存取接口
 */
@Component
public class CertRepository {

    /**
     * 证书实体
     */
    private String ENTITY_NAME = "aqap_bd_cert";
    /**
     * 所有属性名
     */
    private String selectProperties = "id, bank_config_id, bank_config_value_tag, bank_config_name, bank_login_id, bank_version_id, type, custom_id, file_name, expire_time, is_alert, alert_day, cert_password";

    /**
     * 根据bankVersionID和BankConfigID查询平台证书
     *
     * @param bankVersionID
     * @param bankConfigId
     * @return
     */
    public CertInfo findPlateFormCertByBankVersionIDAndBankConfigID(String bankVersionID, String bankConfigId) {
        // Shadows the field so this lookup reads only the five columns it maps into CertInfo.
        String selectProperties = "id,bank_config_id, bank_config_value_tag, custom_id, cert_password";
        // Matches on version, config id and the platform certificate type together, so a config id
        // alone cannot pick a certificate of another type.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ENTITY_NAME, selectProperties, new QFilter[]{new QFilter("bank_version_id", "=", bankVersionID), new QFilter("bank_config_id", "=", bankConfigId), new QFilter("type", "=", CertType.PLATEFORM_CER.getType())});
        // When several rows match, only the first is used; a null or empty result falls through to
        // return null.
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            DynamicObject dynamicObject = dynamicObjects.get(0);
            CertInfo certInfo = new CertInfo();
            // The certificate body is stored in the bank_config_value_tag column and exposed as
            // the file content.
            certInfo.setFileContent(dynamicObject.getString("bank_config_value_tag"));
            certInfo.setCertPassword(dynamicObject.getString("cert_password"));
            certInfo.setCustomID(dynamicObject.getString("custom_id"));
            Long id = dynamicObject.getLong("id");
            // The numeric id becomes the string certificate ID; for example, id 1024 gives "1024".
            certInfo.setCertID(String.valueOf(id));
            return certInfo;
        }
        return null;
    }

    /**
     * 根据证书类型加载数据
     *
     * @param certType
     * @return
     */
    public DynamicObject[] loadCertByType(String certType) {
        return BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, new QFilter[]{new QFilter("type", "=", certType)});
    }

    /**
     * 根据证书类型和银行版本加载数据
     *
     * @param certType 证书类型
     * @return
     */
    public DynamicObject[] loadCertByTypeAndBankVersion(String certType, String bankVersionID) {
        // Both filters are passed in one array, so a row must match the version and the type.
        return BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, new QFilter[]{
                new QFilter("bank_version_id", "=", bankVersionID),
                new QFilter("type", "=", certType)});
    }

    /**
     * 根据accno获取证书
     *
     * @param accno
     * @return
     */
    public DynamicObject[] loadCertByAcnt(String accno) {
        // Restricted to account-level certificates, so other certificate types stored under the
        // same account number are not returned.
        return BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, new QFilter[]{new QFilter("acnt_no", "=", accno),
                new QFilter("type", "=", CertType.ACNT_CER.getType())});
    }

    /**
     * 更新证书
     *
     * @param cerData
     * @param key
     * @param name
     * @param bankVersionID
     * @param certInfo
     * @param type
     */
    public void updateCert(DynamicObject cerData, String key, String name, String bankVersionID, CertInfo certInfo, String type) {
        // Passes null for login ID and account number, so saveCert leaves those columns as they
        // already are on cerData.
        saveCert(cerData, key, name, bankVersionID, null, null, certInfo, type);
    }

    /**
     * 保存帐户证书 or 保存企业平台级证书
     *
     * @param cerData
     * @param key           Bank Config ID
     * @param name          Bank Config Name
     * @param bankVersionID
     * @param bankLoginID
     * @param accNo
     * @param certInfo
     * @param type
     */
    public void saveCert(DynamicObject cerData, String key, String name, String bankVersionID, String bankLoginID, String accNo, CertInfo certInfo, String type) {
        // Config id, content and name are always overwritten, even when the new values are null.
        cerData.set("bank_config_id", key);
        cerData.set("bank_config_value_tag", certInfo.getFileContent());
        cerData.set("bank_config_name", name);
        // An empty or null version keeps whatever value the record already has, which is what lets
        // updates skip it.
        if (StringUtils.isNotEmpty(bankVersionID)) {
            cerData.set("bank_version_id", bankVersionID);
        }
        if (StringUtils.isNotEmpty(bankLoginID)) {
            cerData.set("bank_login_id", bankLoginID);
        }
        if (StringUtils.isNotEmpty(accNo)) {
            cerData.set("acnt_no", accNo);
        }
        cerData.set("custom_id", certInfo.getCustomID());
        cerData.set("type", type);
        cerData.set("file_name", certInfo.getFileName());
        // Without an expiry time the stored expire_time is left untouched; otherwise it is
        // converted with the JVM default time zone.
        if (certInfo.getExpireTime() != null) {
            cerData.set("expire_time", Date.from(certInfo.getExpireTime().atZone(ZoneId.systemDefault()).toInstant()));
        }
        cerData.set("is_alert", certInfo.isAlert());
        cerData.set("alert_day", certInfo.getAlertDay());
        cerData.set("cert_password", certInfo.getCertPassword());
        // Saves the single object under its own entity type, whether it is a new or an existing
        // record.
        SaveServiceHelper.save(cerData.getDataEntityType(), new DynamicObject[]{cerData});
    }

    /**
     * Add Plateform certificate
     *
     * @param key           Bank Config ID
     * @param name          Bank Config Name
     * @param bankVersionID
     * @param certInfo
     * @param type
     */
    public void addCert(String key, String name, String bankVersionID, CertInfo certInfo, String type) {
        // Platform-level add: no login ID and no account number.
        addCert(key, name, bankVersionID, null, null, certInfo, type);
    }

    public void addCert(String key, String name, String bankVersionID, String bankLoginID, String accNo, CertInfo certInfo, String type) {
        // A new, empty entity object, so the save in saveCert creates a record rather than
        // changing one.
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        saveCert(dataEntity, key, name, bankVersionID, bankLoginID, accNo, certInfo, type);
    }

}
