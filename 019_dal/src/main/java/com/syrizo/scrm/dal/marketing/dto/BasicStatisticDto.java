/*
 * Carries the filters for one fission activity's basic statistics: corp and activity number,
 * narrowed by time range, stages, the new-customer flag and a customer set.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.util.Date;
import java.util.Set;

import lombok.Data;

/**
 * 裂变活动基础统计的查询条件
 */
@Data
public class BasicStatisticDto {
    /**
     * Corp that the activity belongs to.
     */
    private String corpId;
    /** 活动编号 */
    private String planNum;
    /** 1=含已流失（删除）的参与记录，0=不含 */
    private Integer containDel;
    /** 参与时间范围 */
    private Date startTime;
    /**
     * End of the participation range, paired with startTime.
     */
    private Date endTime;
    /** 1=只算新客户 */
    private Integer isNewCustomer;
    /** 统计的阶梯 */
    private Set<Integer> stageNums;
    /** 限定的客户 */
    private Set<String> contactIds;
}
