/* Stand-in for the pay service's dtos (outside code): an answer of the pay centre, its code, message and data (code 0 is success). */
package cn.mirevo.pay.business.dto.response;

import java.io.Serializable;
import lombok.Data;

@Data
public class BaseResponse<T> implements Serializable {
    private int code;
    private String msg;
    private T data;

    public boolean isSuccess() {
        return code == 0;
    }

    public static <T> BaseResponse<T> success(T data) {
        BaseResponse<T> resp = new BaseResponse<>();
        resp.setMsg("success");
        resp.setData(data);
        return resp;
    }

    public static <T> BaseResponse<T> fail(int code, String msg) {
        BaseResponse<T> resp = new BaseResponse<>();
        resp.setCode(code);
        resp.setMsg(msg);
        return resp;
    }
}
