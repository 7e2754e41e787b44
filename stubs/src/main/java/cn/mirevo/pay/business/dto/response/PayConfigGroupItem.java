/* Stand-in for the pay service's dtos (outside code): one channel entry of a pay group, with its merchant account. */
package cn.mirevo.pay.business.dto.response;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PayConfigGroupItem extends PayConfigChannelItem {
    private String groupKey;
    /** number of the pay configuration */
    private String num;
    private String appId;
    private String mchId;
    private String mchAppId;
}
