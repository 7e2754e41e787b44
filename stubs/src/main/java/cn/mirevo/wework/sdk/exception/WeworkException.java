/* Stand-in for the WeChat Work SDK (outside code): an error answer of WeChat's API, its errcode and errmsg. */
package cn.mirevo.wework.sdk.exception;

public class WeworkException extends RuntimeException {
    private final int errorCode;
    private final String errorMsg;

    public WeworkException(int errorCode, String errorMsg) {
        super(errorCode + ": " + errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
