package com.syrizo.scrm.sop.dto.req;

import lombok.Data;

/**
 * SOP 进入条件内容 json 的外层: {"param": ...}, param 的结构随条件类型而定
 */
@Data
public class SopConditionParseDto {

    /**
     * Its structure depends on the condition type.
     */
    private Object param;
}
