/* Stand-in for the pay service's dtos (outside code): the merchant account a refund was paid from. */
package cn.mirevo.pay.business.dto.response;

import lombok.Data;

@Data
public class RefundMchInfo {
    private String refundSerialNo;
    private String mchId;
}
