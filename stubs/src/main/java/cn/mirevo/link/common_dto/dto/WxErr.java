/* Stand-in for the link service's common dtos (outside code): the error WeChat Work gave the phone client for an operation. */
package cn.mirevo.link.common_dto.dto;

import java.io.Serializable;
import lombok.Data;

@Data
public class WxErr implements Serializable {
    private int errCode;
    private String errMsg;
}
