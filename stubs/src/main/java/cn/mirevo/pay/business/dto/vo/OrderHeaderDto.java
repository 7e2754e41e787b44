/* Stand-in for the pay service's dtos (outside code): the business side of a pay order, its amount (yuan) and the business's own order number. */
package cn.mirevo.pay.business.dto.vo;

import lombok.Data;

@Data
public class OrderHeaderDto {
    private String amount;
    private String bizOrderNum;
}
