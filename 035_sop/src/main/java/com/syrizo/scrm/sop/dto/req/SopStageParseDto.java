/*
 * One stage entry parsed from a customer-stage condition's param JSON.
 */
package com.syrizo.scrm.sop.dto.req;

import lombok.Data;

/**
 * 客户阶段条件中的一个阶段
 */
@Data
public class SopStageParseDto {

    /** 阶段id */
    private String id;

    private String name;
}
