/*
 * Data holder, with Lombok-generated accessors, that links one plan code id to one employee's
 * wework user id, along with that link's auto-pass and deletion flags.
 */
package com.syrizo.scrm.regionplan.dto;

import lombok.Data;

/**
 * (PlanQrcodeUser)实体类
 */
@Data
public class PlanQrcodeUserDto {

    private Long id;

    /**
     * 区域获客链接/渠道活码id
     */
    private Long planQrcodeId;

    /**
     * 区域获客专员/渠道专员的weworkuserid
     */
    private String weworkUserNum;

    /**
     * 自动通过
     */
    private Integer autoPass;

    /**
     * 是否已删除
     */
    private Integer isDeleted;
}
