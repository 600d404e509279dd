/*
 * Reads and writes bank-login certificates in aqap_bd_cert, the same entity other certificate
 * types share. Every query and write pins the type to the bank-login certificate type. The
 * deprecated finder returns the first match as a CertInfo, passing the stored password through
 * CipherCertUtil.desEncrypt with the record id. addBankLoginCert and updateBankLoginCert fill the
 * same columns with a fixed far-future expiry date. Both also record the current EBContext form id
 * as the source when one is present.
 */
package kd.ebg.receipt.common.model.repository;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.constant.CertType;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.CipherCertUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StrUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.model.CertInfo;
import kd.sdk.annotation.SdkDeprecated;

@Component
public class UserCertRepository {
    /**
     * 用户私钥证书实体
     */
    private static final String ENTITY_NAME = "aqap_bd_cert";

    /**
     * 根据配置项、登录ID和客户ID查询用户登录证书
     *
     * @param bankLoginID
     * @param customID
     * @return
     */
    @SdkDeprecated
    public CertInfo findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(String bankConfigId,
                                                                             String bankLoginID,
                                                                             String customID) {
        // Unlike getBankLoginCerDatas, this column list includes cert_password, which the password
        // step below reads.
        String selectProperties = "id, bank_config_id, bank_config_value_tag, bank_config_name, " +
                "bank_login_id, bank_version_id, acnt_no, type, custom_id, file_name, source,cert_password";
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ENTITY_NAME, selectProperties,
                new QFilter[]{
                        new QFilter("bank_config_id", "=", bankConfigId),
                        new QFilter("bank_login_id", "=", bankLoginID),
                        new QFilter("custom_id", "=", customID),
                        new QFilter("type", "=", CertType.BANKLOGIN_CER.getType())});
        // Only the first matching row is used; no match returns null.
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            DynamicObject dynamicObject = dynamicObjects.get(0);
            CertInfo certInfo = new CertInfo();
            // 文件名读取失败时忽略
            try {
                certInfo.setFileName(dynamicObject.getString("file_name"));
            } catch (Throwable ignored) {
            }
            certInfo.setFileContent(dynamicObject.getString("bank_config_value_tag"));
            // The customer ID comes from the argument rather than the row; they are equal because
            // the query filters on it.
            certInfo.setCustomID(customID);
            certInfo.setCertID(Long.toString(dynamicObject.getLong("id")));
            // The stored password goes through desEncrypt, keyed by the record id. If that fails for a
            // non-empty stored password, an exception is raised; an empty one leaves the password null.
            try {
                certInfo.setCertPassword(CipherCertUtil.desEncrypt(dynamicObject.getString("cert_password"), dynamicObject.getLong("id")));
            } catch (Throwable e) {
                if (StringUtils.isNotEmpty(dynamicObject.getString("cert_password"))) {
                    throw new IllegalStateException("Failed to read the certificate password of cert " + dynamicObject.getLong("id"), e);
                }
            }
            return certInfo;
        }
        return null;
    }

    /**
     * 获取登录证书
     *
     * @param bankLoginID
     * @param customID
     * @return
     */
    public DynamicObject[] getBankLoginCerDatas(String bankLoginID, String customID) {
        // cert_password is not selected, so these objects carry no password; expire_time and
        // source are included.
        String selectProperties = "id, bank_config_id, bank_config_value_tag, bank_config_name, " +
                "bank_login_id, bank_version_id, acnt_no, type, custom_id, file_name,expire_time,source";
        // Returns every matching login certificate for the login and customer, across all config
        // ids.
        return BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, new QFilter[]{
                new QFilter("bank_login_id", "=", bankLoginID),
                new QFilter("custom_id", "=", customID),
                new QFilter("type", "=", CertType.BANKLOGIN_CER.getType())});
    }

    /**
     * 保存证书信息
     *
     * @param bankConfigId
     * @param bankConfigName
     * @param bankLogin
     * @param customID
     * @param fileName
     * @param value
     */
    public OperationResult addBankLoginCert(String bankConfigId, String bankConfigName, String bankVersion, String bankLogin, String customID, String value, String fileName) {
        // A new entity object, so the save below creates a new record.
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        dataEntity.set("bank_config_id", bankConfigId);
        dataEntity.set("bank_config_value_tag", value);
        dataEntity.set("bank_config_name", bankConfigName);
        dataEntity.set("bank_login_id", bankLogin);
        dataEntity.set("bank_version_id", bankVersion);
        dataEntity.set("custom_id", customID);
        dataEntity.set("type", CertType.BANKLOGIN_CER.getType());
        dataEntity.set("file_name", fileName);
        // Expiry is always the fixed date 2099-12-31 00:00:00, parsed from the string pattern,
        // whatever the certificate's real validity.
        dataEntity.set("expire_time", DateUtil.string2Date("20991231000000", "yyyyMMddHHmmss"));
        String formId = this.getFormId();
        // source is only set when the current context supplies a non-empty form id.
        if (StringUtils.isNotEmpty(formId)) {
            dataEntity.set("source", formId);
        }
        // No password is written here; the save goes through saveOperate, and its OperationResult
        // is returned for the caller to inspect.
        OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dataEntity}, OperateOption.create());
        return result;
    }

    public void updateBankLoginCert(DynamicObject cerData, String bankConfigId, String bankConfigName,
                                    String bankVersion, String bankLogin, String customID, String value, String fileName) {
        cerData.set("bank_config_id", bankConfigId);
        // A blank value keeps the stored certificate content, so metadata can change without
        // resending the file; all other fields below are always overwritten.
        if (StrUtil.isNotBlank(value)) {
            cerData.set("bank_config_value_tag", value);
        }
        cerData.set("bank_config_name", bankConfigName);
        cerData.set("bank_login_id", bankLogin);
        cerData.set("bank_version_id", bankVersion);
        cerData.set("custom_id", customID);

        cerData.set("type", CertType.BANKLOGIN_CER.getType());
        cerData.set("file_name", fileName);
        // Each update resets the expiry to the same fixed far-future date used when adding.
        cerData.set("expire_time", DateUtil.string2Date("20991231000000", "yyyyMMddHHmmss"));
        String formId = this.getFormId();
        if (StringUtils.isNotEmpty(formId)) {
            cerData.set("source", formId);
        }
        // Plain save with no result returned, unlike addBankLoginCert.
        SaveServiceHelper.save(cerData.getDataEntityType(), new DynamicObject[]{cerData});
    }

    /**
     * Returns an empty string when there is no current EBContext; callers check the result with
     * isNotEmpty before using it.
     */
    private String getFormId() {
        EBContext ebContext = EBContext.getContext();
        String formId = "";
        if (ebContext != null) {
            formId = ebContext.getFormId();
        }
        return formId;
    }

}
