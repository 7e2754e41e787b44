/*
 * One SOP template list row: number, name, enabled flag, last update time and updater name.
 */
package com.syrizo.scrm.sop.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * SOP 模板列表的一行
 */
@Data
public class SopTemplateRespDto {

    /** 模板编号 */
    private String id;

    private String templateName;

    private Integer isEnabled;

    private Date updateTime;

    private String updatorName;
}
