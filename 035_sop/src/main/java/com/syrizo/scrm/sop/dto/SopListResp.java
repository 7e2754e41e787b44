/*
 * Represents one row of the SOP strategy list: the strategy's number, name, targeting type,
 * enabled flag, timestamps, creator name and each stage with its customer count.
 */
package com.syrizo.scrm.sop.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * <p>
 * sop策略列表的一行
 * </p>
 */
@Data
public class SopListResp implements Serializable {

    /**
     * sop编号
     */
    private String sopNum;

    private String sopName;

    /**
     * 圈客类型
     */
    private Integer sopType;

    private Integer isEnable;

    private Date createTime;

    private Date updateTime;

    /**
     * 创建人名称
     */
    private String createBy;

    /**
     * 各阶段及其客户数
     */
    private List<SopStageDto> stages;

}
