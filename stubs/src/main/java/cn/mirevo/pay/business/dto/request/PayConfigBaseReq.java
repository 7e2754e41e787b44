/* Stand-in for the pay service's dtos (outside code): the corp a pay-configuration call is for. */
package cn.mirevo.pay.business.dto.request;

import lombok.Data;

@Data
public class PayConfigBaseReq {
    private String corpId;
}
