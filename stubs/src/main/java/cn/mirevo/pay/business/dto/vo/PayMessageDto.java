/* Stand-in for the pay service's dtos (outside code): the message the pay service sends when an order's payment changes. */
package cn.mirevo.pay.business.dto.vo;

import lombok.Data;

@Data
public class PayMessageDto {
    /** see PayMessageType */
    private Integer msgType;
    /** the merchant order number the payment was made for */
    private String orderNum;
}
