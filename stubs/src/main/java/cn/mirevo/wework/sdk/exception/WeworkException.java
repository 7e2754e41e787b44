/* Stand-in for the WeChat Work SDK (outside code): an error answer of WeChat's API, its errcode and errmsg. */
package cn.mirevo.wework.sdk.exception;

public class WeworkException extends RuntimeException {
    private final int errorCode;
    private final String errorMsg;

    public WeworkException(int errorCode, String errorMsg) {
        super("error(" + errorCode + "):" + errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /** The description of one of WeChat's error codes (the code itself for one not listed). */
    public static String getErrorMsg(int errorCode) {
        String msg = ERROR_MSGS.get(errorCode);
        return msg != null ? msg : "errcode " + errorCode;
    }

    private static final java.util.Map<Integer, String> ERROR_MSGS = new java.util.HashMap<>();

    static {
        ERROR_MSGS.put(-1, "系统繁忙");
        ERROR_MSGS.put(0, "请求成功");
        ERROR_MSGS.put(40003, "无效的UserID");
        ERROR_MSGS.put(40014, "不合法的access_token");
        ERROR_MSGS.put(40096, "不合法的外部联系人userid");
        ERROR_MSGS.put(40097, "该成员尚未离职");
        ERROR_MSGS.put(40099, "外部联系人的数量已达上限");
        ERROR_MSGS.put(40100, "此用户的外部联系人已经在转移流程中");
        ERROR_MSGS.put(41001, "缺少access_token参数");
        ERROR_MSGS.put(84061, "不存在外部联系人的关系");
    }
}
