/*
 * One row of the fission activity list.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.util.Date;

import lombok.Data;

/**
 * 裂变活动列表项：id 为活动编号
 */
@Data
public class FissionListDto {
    private String id;
    private String name;
    /** 1=进行中，2=已结束 */
    private Integer status;
    /**
     * Enabled flag of the activity, kept separate from status.
     */
    private Integer isEnabled;
    /**
     * Time the activity ends.
     */
    private Date endTime;
    private Date createTime;
    /** 参与客户数 */
    private Integer joinCount;
}
