package kd.ebg.egf.common.framework.bank.info;

/**
 * Stand-in for the gateway framework's parsed bank reply status: the bank's response code and
 * message as read from a reply header.
 */
public class BankResponse {

    private String responseCode;

    private String responseMessage;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
