/*
 * Returns an SOP template's number and name with its full list of times, each carrying its tasks.
 */
package com.syrizo.scrm.sop.dto.resp;

import com.syrizo.scrm.sop.dto.req.TemplateTimesDto;

import java.util.List;

import lombok.Data;

/**
 * SOP 模板详情: 模板及其次数和任务
 */
@Data
public class SopTemplateDetailRespDto {

    /** 模板编号 */
    private String id;

    private String templateName;

    private List<TemplateTimesDto> templateTimes;
}
