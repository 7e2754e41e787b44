/* Stand-in for the pay service's dtos (outside code): one pay configuration of a corp's pay group, with the app and merchant it pays through. */
package cn.mirevo.pay.business.dto.response;

import lombok.Data;

@Data
public class PayConfigGroup {
    private String groupKey;
    /** number of the pay configuration */
    private String num;
    private Integer payChannelType;
    private String appId;
    private String mchId;
    private Integer enable;
}
