package kd.bos.list.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;

/**
 * Stand-in for the hosting platform's list plug-in base: the platform (here stubs.Host) gives it
 * a view and fires its events; every event does nothing unless overridden.
 */
public abstract class AbstractListPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }
}
