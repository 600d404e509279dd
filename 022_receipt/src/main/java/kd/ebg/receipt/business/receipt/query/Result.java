/*
 * Carries the outcome of a receipt query to the client as a generic code, message and data triple.
 * ReceiptConvert serializes it with fastjson into the response's extData, so the getters and
 * setters decide the JSON field names.
 */
package kd.ebg.receipt.business.receipt.query;

/**
 * JSON envelope of a receipt query answer: code "success" or "fail", a message, and the data.
 */
public class Result<T> {

    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";

    private String code;
    private String message;
    private T data;

    public Result() {
    }

    public Result(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> Result<T> success(T data) {
        // A success carries an empty message, not null.
        return new Result<>(SUCCESS, "", data);
    }

    public static <T> Result<T> fail(String message) {
        // A failure carries null data and only the message.
        return new Result<>(FAIL, message, null);
    }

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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
