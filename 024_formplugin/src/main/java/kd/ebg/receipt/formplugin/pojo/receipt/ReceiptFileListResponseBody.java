package kd.ebg.receipt.formplugin.pojo.receipt;

/**
 * The front-machine proxy's answer to a file listing ("listByPath"): code "000" success, "001"
 * failure with the reason in message.
 */
public class ReceiptFileListResponseBody {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
