package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * Stand-in for the hosting platform's "before operation" event: the operation (source), the
 * selected list rows, and whether a plug-in cancelled it.
 */
public class BeforeDoOperationEventArgs {

    private final Object source;
    private final ListSelectedRowCollection listSelectedData;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        this.source = source;
        this.listSelectedData = listSelectedData;
    }

    public Object getSource() {
        return source;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
