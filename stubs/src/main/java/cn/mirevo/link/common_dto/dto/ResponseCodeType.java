/* Stand-in for the link service's common dtos (outside code): answer codes, each with its text; getInstance maps a code outside the list to UNKNOWN. */
package cn.mirevo.link.common_dto.dto;

public enum ResponseCodeType {
    SUCCESS(0, "成功"),
    REQUEST_PARAM_NOT_INVALID(400, "请求参数不合法"),
    INTERNAL_SERVER_ERROR(500, "服务内部错误"),
    WEWORK_OFFLINE(1001, "企微号不在线"),
    THRESHOLD_EXCEEDED(1002, "超过发送上限"),
    EXPIRE(1003, "已过期"),
    CANCEL(1004, "已取消"),
    SEND_TIME_OVER_24(1005, "超过24小时未发出"),
    CONCURRENT_MODIFY(1006, "企微号正在执行其他操作"),
    BATCH_PUSH_CONCURRENT_MODIFY(1007, "企微号正在执行其他批量推送"),
    WEWORK_REQUEST_FREQUENTLY(1008, "企业微信请求频繁"),
    ANDROID_PROCESS_ERROR(2001, "手机端处理异常"),
    UNKNOWN(-1, "处理异常,原因未知");

    private final int code;
    private final String desc;

    ResponseCodeType(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** The type of a code; null and codes outside the list give UNKNOWN. */
    public static ResponseCodeType getInstance(Integer code) {
        if (code != null) {
            for (ResponseCodeType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
