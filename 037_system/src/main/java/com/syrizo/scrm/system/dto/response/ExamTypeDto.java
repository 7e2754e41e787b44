/*
 * Holds one exam type's id and its display name.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校考试类型
 */
@Data
public class ExamTypeDto {

    private Long id;

    private String examTypeName;
}
