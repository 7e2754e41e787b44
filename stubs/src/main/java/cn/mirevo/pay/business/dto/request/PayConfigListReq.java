/* Stand-in for the pay service's dtos (outside code): asks for a corp's pay configurations of one pay channel. */
package cn.mirevo.pay.business.dto.request;

import lombok.Data;

@Data
public class PayConfigListReq {
    private String corpId;
    /** see PayChannelType */
    private Integer payChannelType;
    /** 1: only enabled ones */
    private Integer enable;
}
