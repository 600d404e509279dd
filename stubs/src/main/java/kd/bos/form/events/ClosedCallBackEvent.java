package kd.bos.form.events;

/**
 * Stand-in for the hosting platform's event raised when a form shown with a close call-back
 * closes: the action id and the data the form returned.
 */
public class ClosedCallBackEvent {

    private final Object source;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this.source = source;
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }
}
