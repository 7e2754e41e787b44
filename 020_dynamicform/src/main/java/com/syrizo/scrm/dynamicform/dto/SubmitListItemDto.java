package com.syrizo.scrm.dynamicform.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 客户的一次表单提交
 */
@Data
public class SubmitListItemDto {
    /**
     * 访问记录id
     */
    private String id;
    private Date submitTime;
    /**
     * 填写耗时，秒
     */
    private Long costTime;
    /**
     * Each value is JSON text, as described on SubmitDataDto.
     */
    private List<SubmitDataDto> submitList;
}
