package kd.ebg.receipt.formplugin.plugin.util;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Opens pages from the form plug-ins.
 */
public class ShowPageUtil {

    /**
     * Opens the list of formId in a new main tab, on the list template templateId, with params as
     * the page's custom parameters.
     */
    public static void showListPage(String formId, Map<String, Object> params, IFormView view, String templateId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setFormId(templateId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParams(params);
        view.showForm(parameter);
    }
}
