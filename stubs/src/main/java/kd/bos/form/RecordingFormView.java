/*
 * Records each notification, shown form and operation as a text line instead of showing or running
 * it; invokeOperation executes nothing and always returns a new OperationResult.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the hosting platform's client-side form view: records, in order, every
 * notification, shown form and invoked operation, so the host can print what a plug-in did.
 */
public class RecordingFormView implements IFormView {

    private final List<String> records = Collections.synchronizedList(new ArrayList<>());
    private final List<FormShowParameter> shownForms = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            // A null value removes the key, because ConcurrentHashMap does not accept null values.
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }
    };
    private final IDataModel model;
    private final FormShowParameter formShowParameter;

    public RecordingFormView() {
        this(null, new FormShowParameter());
    }

    public RecordingFormView(IDataModel model, FormShowParameter formShowParameter) {
        this.model = model;
        this.formShowParameter = formShowParameter;
    }

    /** Everything recorded, e.g. "[tip] ...", "[invoke] refresh", "[showForm] formId=...". */
    public List<String> getRecords() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    public List<FormShowParameter> getShownForms() {
        synchronized (shownForms) {
            return new ArrayList<>(shownForms);
        }
    }

    /** Records a line (used by the host for what the platform itself did). */
    public void record(String line) {
        records.add(line);
    }

    @Override
    public void showTipNotification(String message) {
        records.add("[tip] " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        records.add("[success] " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        records.add("[error] " + message);
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        records.add("[invoke] " + operationKey);
        return new OperationResult();
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        records.add("[showForm] " + parameter);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    public IDataModel getModel() {
        return model;
    }
}
