/*
 * Plain holder of show parameters with no checks; custom parameters merge into one
 * insertion-ordered map and toString prints only the parts that are set.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Stand-in for the hosting platform's parameters of a form to show: form id, open style,
 * close call-back, status, caption and custom parameters.
 */
public class FormShowParameter {

    private String formId;
    private String caption;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParams(Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }

    @Override
    public String toString() {
        return "formId=" + formId + (caption == null ? "" : ", caption=" + caption)
                + ", showType=" + (openStyle == null ? null : openStyle.getShowType())
                + (openStyle != null && openStyle.getInlineStyleCss() != null ? ", style=" + openStyle.getInlineStyleCss() : "")
                + ", status=" + status
                + (closeCallBack == null ? "" : ", closeCallBack=" + closeCallBack)
                + (customParams.isEmpty() ? "" : ", params=" + customParams);
    }
}
