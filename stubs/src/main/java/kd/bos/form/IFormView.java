package kd.bos.form;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the hosting platform's form view: what a plug-in shows (notifications, forms)
 * and invokes (operations). {@link RecordingFormView} records it.
 */
public interface IFormView {

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    OperationResult invokeOperation(String operationKey);

    void showForm(FormShowParameter parameter);

    IPageCache getPageCache();
}
