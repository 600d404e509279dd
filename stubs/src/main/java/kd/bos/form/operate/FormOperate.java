package kd.bos.form.operate;

/**
 * Stand-in for the hosting platform's form operation (the source of an operation event): its key.
 */
public class FormOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
