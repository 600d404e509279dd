package kd.ebg.receipt.business.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.entity.base.EBHeader;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequestBody;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/** The receipt query service: account list, and stored receipts through FileReceiptImpl. */
class ReceiptMethodTest {

    @TempDir
    Path dir;

    /** A bank version answering receipt queries from the stored receipts. */
    public static class FileVersion extends FBEMetaDataTemplate {
        @Override
        public void baseConfigInit() {
        }

        @Override
        public void metaDataInit() {
            setBankName("File bank");
            setBankVersionID("FILE_DC");
            setBankShortName("FILE");
            setBankVersionName("File bank");
            setKeyNames(Lists.newArrayList());
        }

        @Override
        public List getBizImplClasses() {
            return Lists.newArrayList(FileReceiptImpl.class);
        }

        @Override
        public List getBatchSeqIDClasses() {
            return Lists.newArrayList();
        }

        @Override
        public List getDetailSeqIDClasses() {
            return Lists.newArrayList();
        }

        @Override
        public BankPropertyConfig getPropertyConfig() {
            return null;
        }
    }

    @BeforeEach
    void store() throws Exception {
        String t = "'custom_id':'t'";
        String json = "{'entities':{"
                + "'aqap_object_properties':[{'id':1,'object_name':'system','object_id':'common_business'," + t + ",'attr_key':'not_payment_allow','attr_value':'true'}],"
                + "'aqap_bd_bankversion':[{'id':2,'number':'FILE_DC','enable':'1'," + t + "}],"
                + "'aqap_bd_bankacnt':["
                + "{'id':11,'number':'A1','name':'Acc one','bank_version_id':'FILE_DC','bank_login_id':'FILE_DC-1','enable':'1','has_receipt':true," + t + "},"
                + "{'id':12,'number':'A2','name':'No receipts','bank_version_id':'FILE_DC','bank_login_id':'FILE_DC-1','enable':'1','has_receipt':false," + t + "},"
                + "{'id':13,'number':'B1','name':'Other bank','bank_version_id':'OTHER_DC','bank_login_id':'OTHER_DC-1','enable':'1','has_receipt':true," + t + "}],"
                + "'receipt_download_task':[{'id':20,'bank_version':{'@ref':'aqap_bd_bankversion','id':2},'acc_no':{'@ref':'aqap_bd_bankacnt','id':11},'trans_date':'2024-05-01','status':5," + t + "}],"
                + "'receipt_detail':["
                + detail(31, "N1", "2") + "," + detail(32, "N1", "2") + "," + detail(33, "N2", "0") + "," + detail(34, "N3", "2")
                + "]}}";
        BankRunFixture.load(dir, json.replace('\'', '"'), "t");
    }

    private static String detail(long id, String detailNo, String uploadFlag) {
        return "{'id':" + id + ",'refid':'20','detail_no':'" + detailNo + "','upload_flag':'" + uploadFlag
                + "','acc_no':{'@ref':'aqap_bd_bankacnt','id':11},'bank_version':{'@ref':'aqap_bd_bankversion','id':2},"
                + "'trans_date':'2024-05-01','file_name':'" + detailNo + ".pdf','upload_file_name':'att/" + detailNo + ".pdf','custom_id':'t'}";
    }

    private static QueryReceiptRequest request(String subBizType, String accNo, String extData) {
        EBHeader header = new EBHeader();
        header.setCustomId("t");
        header.setBankVersionID("FILE_DC");
        header.setBankLoginID("FILE_DC-1");
        header.setAccNo(accNo);
        header.setBizType("receipt");
        header.setSubBizType(subBizType);
        QueryReceiptRequestBody body = new QueryReceiptRequestBody();
        body.setStartDate("20240501");
        body.setEndDate("20240502");
        QueryReceiptRequest request = new QueryReceiptRequest();
        request.setHeader(header);
        request.setBody(body);
        request.setExtData(extData);
        return request;
    }

    private static EBContext serviceContext() {
        EBContext context = EBContext.builder().customID("t").bankVersionID("FILE_DC").bankLoginID("FILE_DC-1").build();
        EBContext.setContext(context);
        return context;
    }

    @Test
    void receiptAccountListsTheVersionsReceiptAccounts() {
        String extData = new ReceiptMethod().executeClientRequest(request("receiptAccount", null, "FILE_DC"), serviceContext()).getExtData();
        JSONObject answer = JSON.parseObject(extData);
        assertEquals("success", answer.getString("status"));
        JSONArray data = answer.getJSONArray("data");
        assertEquals(1, data.size());
        assertEquals("A1", data.getJSONObject(0).getString("accNo"));
    }

    @Test
    void queryReturnsUploadedReceiptsOnceEach() {
        // the bank bundle is up before the service call, as on the platform; FILE_DC is registered
        // in META-INF/services beside the bank plug-ins
        SpringContextUtil.getBean(BankBundleManager.class);
        EBContext context = serviceContext();

        JSONObject data = JSON.parseObject(new ReceiptMethod().executeClientRequest(request("receipt", "A1", null), context)
                .getExtData()).getJSONObject("data");
        JSONArray receipts = data.getJSONArray("receiptInfos");
        assertEquals(2, receipts.size());
        assertEquals("N1", receipts.getJSONObject(0).getString("receiptNo"));
        assertEquals("N3", receipts.getJSONObject(1).getString("receiptNo"));

        JSONObject page = JSON.parseObject(new ReceiptMethod().executeClientRequest(
                request("receiptPage", "A1", "{\"pageNum\":1,\"pageSize\":1}"), serviceContext()).getExtData()).getJSONObject("data");
        assertEquals(1, page.getJSONArray("receiptInfos").size());
        assertFalse(page.getBooleanValue("lastPage"));
    }
}
