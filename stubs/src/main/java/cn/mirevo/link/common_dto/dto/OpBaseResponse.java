/* Stand-in for the link service's common dtos (outside code): a message the phone side reports back (e.g. on/off-line, a send's result): its request id, answer code and text, WeChat's own error and JSON body. */
package cn.mirevo.link.common_dto.dto;

import java.io.Serializable;
import lombok.Data;

@Data
public class OpBaseResponse implements Serializable {
    private String requestId;
    private String body;
    private Integer code;
    private String msg;
    private WxErr wxErr;
}
