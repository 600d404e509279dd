/*
 * Handler contract for receipt files whose defaults derive match data from a file name and group
 * downloaded files by account. Both lookups read the bank version from the current EBContext and
 * ask the FileParserRegister bean to parse the file name for it. installReceiptJson turns the
 * parsed fields into a JSON string under six positional rule keys. getGroupList buckets details by
 * the account parsed from each name. The other defaults are hooks that answer false or do nothing
 * unless an implementation overrides them.
 */
package kd.ebg.receipt.business.receipt.atom;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ebg.egf.common.cache.CosmicConstants;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.bank.api.IBankServiceDesc;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IBankReceiptHandle extends IBankServiceDesc, IBankService<BankReceiptHandleRequest, BankReceiptHandleResponseEB, BankReceiptHandleRequest> {

    /**
     * Hook that answers false unless an implementation overrides it.
     */
    default boolean isBreak() {
        return false;
    }

    /**
     * 根据文件名 安装规则json
     */
    default String installReceiptJson(String fileName) {
        String bankVersion = EBContext.getContext().getBankVersionID();
        FileParserRegister fileParserRegister = SpringContextUtil.getBean(FileParserRegister.class);
        // Parser lookup keyed on bank version and file name; a null result leaves all four parsed
        // values null, which the checks below turn into "e".
        IFileInfo iFileInfo = fileParserRegister.getFileInfo(bankVersion, fileName);
        // Transaction date and account number are always written as empty strings; only the four
        // values below come from the parsed file info.
        String trandDateStr = "";
        String accNo = "";
        String amount = iFileInfo == null ? null : iFileInfo.getAmount();
        String cdFlag = iFileInfo == null ? null : iFileInfo.getCdFlag();
        String receiptNo = iFileInfo == null ? null : iFileInfo.getReceiptNo();
        String oppAccNo = iFileInfo == null ? null : iFileInfo.getOppAccNo();

        // Empty values and the literal text "null" are treated alike and replaced by "e", so a
        // missing cdFlag and a cdFlag of "null" both end up as "e".
        if (EBGStringUtils.isEmpty(oppAccNo) || Objects.equals("null",oppAccNo)) {
            oppAccNo = "e";
        }
        if (EBGStringUtils.isEmpty(amount) || Objects.equals("null",amount)) {
            amount = "e";
        }
        if (EBGStringUtils.isEmpty(cdFlag) || Objects.equals("null",cdFlag)) {
            cdFlag = "e";
        }
        if (EBGStringUtils.isEmpty(receiptNo) || Objects.equals("null",receiptNo)) {
            receiptNo = "e";
        }

        // Values are placed by index into DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY, so reordering that
        // array changes which key each value is stored under; indexes 0 to 5 must exist.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0],accNo);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1],oppAccNo);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2],trandDateStr);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3],amount);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4],cdFlag);
        jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5],receiptNo);
        return jsonObject.toJSONString();
    }

    /**
     * 根据文件名的编码获取账户,在根据账户分组
     */
    default Map<String, List<DownloadListDetail>> getGroupList(List<DownloadListDetail> downloadListDetails) {
        // Sized for one account and grows as new account numbers appear.
        Map<String/*accNo*/, List<DownloadListDetail>> maps = Maps.newHashMapWithExpectedSize(1);
        String bankVersion = EBContext.getContext().getBankVersionID();
        FileParserRegister fileParserRegister = SpringContextUtil.getBean(FileParserRegister.class);
        for (DownloadListDetail downloadListDetail : downloadListDetails) {
            String fileName = downloadListDetail.getFileName();
            IFileInfo iFileInfo = fileParserRegister.getFileInfo(bankVersion, fileName);
            // Details with no parser match or an empty account number are left out, so the map may
            // hold fewer details than the input; an empty input gives an empty map.
            if (iFileInfo != null) {
                String accNo = iFileInfo.getAccNo();
                if(EBGStringUtils.isNotEmpty(accNo)){
                    List<DownloadListDetail> details;
                    // An existing list is reused and appended to, so each list keeps the input
                    // order; the put below stores new lists and rewrites the same reference for
                    // existing ones.
                    if(maps.containsKey(accNo)){
                        details = maps.get(accNo);
                    }else{
                        details = new ArrayList<>(1);
                    }
                    details.add(downloadListDetail);
                    maps.put(accNo, details);
                }
            }
        }
        return maps;
    }

    /**
     * Hook defaulting to false.
     */
    default boolean isRemoveDetailBefore(){
        return false;
    }

    /**
     * No-op by default; an implementation may override it to read the handle request.
     */
    default void init(BankReceiptHandleRequest request){

    }

}
