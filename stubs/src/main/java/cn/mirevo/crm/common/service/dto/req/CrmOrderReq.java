/* Stand-in for the CRM's dtos (outside code): an order that makes or updates a lead in the CRM. */
package cn.mirevo.crm.common.service.dto.req;

import lombok.Data;

@Data
public class CrmOrderReq {
    private Long bizId;
    private String corpId;
    /** the member the lead belongs to */
    private Long userId;
    /** see SourceType */
    private Integer source;
    private String mobile;
    private String name;
    private String orderNo;
    private Long orderAmount;
    private Long orderTime;
    private String orderRemark;
    private String skuNo;
    private String skuName;
    private String tradeNo;
    private Integer tradeType;
    private String tradeChannel;
    private Long tradeAmount;
    private Long tradeTime;
    /** 2: a lead of new traffic, bound to the member */
    private Integer ruleType;
    private Boolean inContract;
    private Long channelId;
    private String releaseReason;
}
