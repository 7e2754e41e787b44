/*
 * Response DTO with six boxed Integer statistics, four counts and two rates; Lombok @Data
 * generates the accessors, so an unset field reads as null.
 */
package com.syrizo.scrm.friendfission.dto.resp;

import lombok.Data;

@Data
public class StatisticsBasicInfoRespDto {

    /**
     * 客户总数
     */
    private Integer totalCount;

    /**
     * 今日客户数
     */
    private Integer todayCount;

    /**
     * 带来增长客户数
     */
    private Integer incrementCount;

    /**
     * 今日增长客户数
     */
    private Integer todayIncrementCount;

    /**
     * 传播率
     */
    private Integer spreadRate;

    /**
     * 留存率
     */
    private Integer reserveRate;

}
