/* Stand-in for the CRM's statistics dtos (outside code): the customers of one area. */
package cn.mirevo.crm.common.service.dto.resp;

import lombok.Data;

@Data
public class CrmLeadsStatisticsResp {
    private Long bizId;
    private String areaCode;
    private String areaName;
    private Long customerCount;
    private Long addWechatCount;
    /** addWechatCount / customerCount. */
    private Double addWechatRate;
    /** customerCount / all counted customers. */
    private Double totalRate;
}
