/*
 * Describes the SOP and stage a customer is in, with the customer's ids, mobile, contact id,
 * follow-up staff name and profile display fields.
 */
package com.syrizo.scrm.sop.dto.resp;

import lombok.Data;

/**
 * 客户所在的 SOP 及阶段
 */
@Data
public class SopTaskRespDto {

    /** sop编号 */
    private String sopId;

    private String sopName;

    private String stageName;

    private String customerNum;

    private String mobile;

    private String contactId;

    /** 见 OperatorResultCustomerType */
    private Integer customerType;

    private String customerId;

    /** 跟进员工名称 */
    private String userName;

    private String avatar;

    private String corpName;

    private String nickname;

    private String remarkName;
}
