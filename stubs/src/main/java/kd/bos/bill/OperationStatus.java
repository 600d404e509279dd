package kd.bos.bill;

/**
 * Stand-in for the hosting platform's form operation status.
 */
public enum OperationStatus {
    ADDNEW, EDIT
}
