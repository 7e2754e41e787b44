/* Stand-in for the CRM's lead dtos (outside code): a new lead. */
package cn.mirevo.crm.common.service.dto.req;

import java.util.List;
import lombok.Data;

@Data
public class CrmLeadsReq {
    private String corpId;
    private String mobile;
    private String mobile1;
    private Integer gender;
    private String areaId;
    private String name;
    private List<String> tagIds;
    private Long creatorId;
    private Integer allocRule;
    private Long allocUserId;
    private Integer sourceType;
    private Long channelId;
    private Long bizId;
    private Long productLineId;
    /** The lead to change. */
    private Long leadId;
    private Long marketUserId;
    private Long stageId;
    /** amount of the order that brought the lead */
    private Long tradeAmount;
    private Long operator;
    private String wechat;
    /** 1: the lead's field values the request gives replace those of a lead already there. */
    private Integer coverFieldValue;
    /** Business fields. */
    private String p1;
    private String p2;
    private String p3;
    private String p4;
    private String p5;
    private String p6;
    private String p7;
    private String p8;
    private String p9;
    private String p10;
    private String p11;
    private String p12;
    private String p13;
    private String p14;
    private String p15;
    private String p16;
    private String p17;
    private String p18;
    private String p19;
    private String p20;
}
