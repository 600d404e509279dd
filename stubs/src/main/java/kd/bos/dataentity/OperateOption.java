package kd.bos.dataentity;

/**
 * Stand-in for the hosting platform's operation options (passed to an operation).
 */
public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
