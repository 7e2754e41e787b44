/* Stand-in for the customer centre's order-statistics dtos (outside code): the order customers of one area. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

@Data
public class CcCustomerStatisticsResp {
    private Long bizId;
    private String areaCode;
    private String areaName;
    private Long customerCount;
    /** Of them, the customers who are WeChat Work contacts. */
    private Long addWechatCount;
    private Double addWechatRate;
    private Double totalRate;
}
