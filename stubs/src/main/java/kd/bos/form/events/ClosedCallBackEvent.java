package kd.bos.form.events;

/**
 * Stand-in for the hosting platform's event raised when a form shown with a close call-back
 * closes: the data the form returned (the source and action id are not kept: nothing here reads
 * them).
 */
public class ClosedCallBackEvent {

    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }
}
