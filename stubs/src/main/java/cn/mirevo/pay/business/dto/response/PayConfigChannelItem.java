/* Stand-in for the pay service's dtos (outside code): one pay channel of a pay configuration (see PayChannelType). */
package cn.mirevo.pay.business.dto.response;

import lombok.Data;

@Data
public class PayConfigChannelItem {
    private Integer payChannelType;
}
