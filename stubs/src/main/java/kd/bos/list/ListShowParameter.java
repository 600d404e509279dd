package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the hosting platform's parameters of a list page to show: the form parameters plus
 * the entity (bill form) whose rows the list shows.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    @Override
    public String toString() {
        return "list of " + billFormId + ", " + super.toString();
    }
}
