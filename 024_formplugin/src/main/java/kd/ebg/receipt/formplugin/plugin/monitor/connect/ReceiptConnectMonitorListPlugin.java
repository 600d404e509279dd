/*
 * Handles button operations on a list of receipt connection-monitor records. Before the platform
 * runs an operation, beforeDoOperation branches on the operation key. "delete" has
 * ReceiptDownloadConnectMonitorUtils check each selected record and cancels on any exception.
 * "test_connect" runs a connection test per selected row and then refreshes the list.
 * "test_connect_setting" opens a modal settings form. closedCallBack refreshes the list when that
 * form returns the string "success".
 */
package kd.ebg.receipt.formplugin.plugin.monitor.connect;

import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.ebg.receipt.business.receipt.utils.ReceiptDownloadConnectMonitorUtils;
import kd.ebg.receipt.common.constant.monitor.ReceiptPushWayEnum;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.monitor.ReceiptConnectMonitorInfo;
import kd.ebg.receipt.common.model.repository.monitor.ReceiptConnectMonitorRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class ReceiptConnectMonitorListPlugin extends AbstractListPlugin {

    private final static String ENTITY_KEY = "receipt_bank_login";
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptConnectMonitorListPlugin.class);
    private final static String TEST_CONNECT_BUTTON = "testconnect";

    /**
     * Operation keys are compared against FormOperate.getOperateKey() in beforeDoOperation; each
     * key is matched in its own if, so an operation runs only its own branch.
     */
    private final static String TEST_CONNECT_OPERATION_KEY = "test_connect";
    private final static String TEST_CONNECT_SETTING_KEY = "test_connect_setting";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Base handling runs first; the branches below may then stop the platform operation
        // through args.setCancel(true).
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (Objects.equals("delete", operateKey)) {
            try {
                ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
                // A null or empty selection shows a tip and cancels, so the delete never runs with
                // nothing chosen.
                if (listSelectedRowCollection == null || listSelectedRowCollection.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReceiptConnectMonitorListPlugin_0", "ebg-receipt-formplugin"));
                    args.setCancel(true);
                    return;
                }
                ReceiptDownloadConnectMonitorUtils receiptDownloadConnectMonitorUtils = new ReceiptDownloadConnectMonitorUtils();
                // Each selected primary key is checked in turn; an exception for any row jumps to
                // the catch, which shows its message and cancels the delete for the whole
                // selection.
                listSelectedRowCollection.forEach(selectedRow -> {
                    Long fid = (Long) selectedRow.getPrimaryKeyValue();
                    receiptDownloadConnectMonitorUtils.isMeetConditionDelete(fid);
                });
            } catch (Exception e) {
                getView().showTipNotification(e.getMessage());
                args.setCancel(true);
            }

        }
        if (Objects.equals(TEST_CONNECT_OPERATION_KEY, operateKey)) {
            //进行测试连接
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            // Unlike delete, an empty selection here only shows a tip and returns; the operation
            // is not cancelled.
            if (listSelectedRowCollection == null || listSelectedRowCollection.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReceiptConnectMonitorListPlugin_0", "ebg-receipt-formplugin"));
                return;
            }
            // Rows are tested one by one, each with its own utils instance and its own success or
            // error notification, so a failure on one row does not stop the rest.
            listSelectedRowCollection.forEach(selectedRow -> {
                Long fid = (Long) selectedRow.getPrimaryKeyValue();
                ReceiptDownloadConnectMonitorUtils receiptDownloadConnectMonitorUtils1 = new ReceiptDownloadConnectMonitorUtils();
                try {
                    receiptDownloadConnectMonitorUtils1.testConnect(fid, false);
                    getView().showSuccessNotification(ResManager.loadKDString("测试连接成功。", "ReceiptConnectMonitorListPlugin_1", "ebg-receipt-formplugin"));
                } catch (Exception e) {
                    logger.monitorError("ReceiptConnectMonitor#error:" + e.getMessage(), e);
                    ReceiptConnectMonitorRepository getReceiptConnectMonitorRepository = SpringContextUtil.getBean(ReceiptConnectMonitorRepository.class);
                    // On failure the record is reloaded to read its receipt way: bank-login (front
                    // proxy) records get the fixed proxy-failure message, and every other way
                    // shows the raw exception message.
                    ReceiptConnectMonitorInfo receiptConnectMonitorInfo = getReceiptConnectMonitorRepository.findById(fid);
                    String pushWay = receiptConnectMonitorInfo.getReceipt_way();
                    //测试连接异常，弹框
                    if (Objects.equals(pushWay, ReceiptPushWayEnum.BANK_LOGIN.getCode())) {
                        String message = ResManager.loadKDString("前置机代理连接失败，请检查IP端口是否准确，网络连接是否通畅，代理程序电子回单文件服务是否正常运行。", "JumpRemoteFilter_4", "ebg-receipt-formplugin");
                        getView().showErrorNotification(message);
                    } else {
                        getView().showErrorNotification(e.getMessage());
                    }
                }
            });
            // The refresh runs once, after every selected row has been tried, whether the tests
            // passed or failed.
            getView().invokeOperation("refresh");
        }
        if (StringUtils.equals(TEST_CONNECT_SETTING_KEY, operateKey)) {
            showSettingPage();
        }
    }

    /**
     * Opens receipt_c_monitor_setting as a modal form in edit status; the close callback
     * registered on this plugin routes the form's return data to closedCallBack.
     */
    public void showSettingPage() {
        //弹出一个编辑框
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("receipt_c_monitor_setting");
        StyleCss style = new StyleCss();
        //以模态框的形式显示出来
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only return data exactly equal to "success" triggers a refresh; null or any other value
        // leaves the list as it is.
        if (closedCallBackEvent.getReturnData() != null) {
            String result = (String) closedCallBackEvent.getReturnData();
            if ("success".equals(result)) {
                getView().invokeOperation("refresh");
            }
        }
    }
}
