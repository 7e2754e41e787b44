/* Stand-in for the link service's common dtos (outside code): a service answer, its code, text, request id and data. */
package cn.mirevo.link.common_dto.dto;

import java.io.Serializable;
import lombok.Data;

@Data
public class BaseResponse<T> implements Serializable {
    private int code;
    private String msg;
    private String requestId;
    private T data;

    public static <T> BaseResponse<T> of(ResponseCodeType type, T data) {
        BaseResponse<T> resp = new BaseResponse<>();
        resp.setCode(type.getCode());
        resp.setData(data);
        return resp;
    }
}
