/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the error an API call answers with (errcode, errmsg). */
package cn.mirevo.scrm.weixin.sdk.exception;

public class WeixinException extends RuntimeException {
    private final String errorCode;
    private final String errorMsg;

    public WeixinException(String errorCode, String errorMsg) {
        super(errorCode + ": " + errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
