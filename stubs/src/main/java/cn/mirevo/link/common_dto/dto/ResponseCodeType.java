/* Stand-in for the link service's common dtos (outside code): answer codes. */
package cn.mirevo.link.common_dto.dto;

public enum ResponseCodeType {
    SUCCESS(0);

    private final int code;

    ResponseCodeType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
