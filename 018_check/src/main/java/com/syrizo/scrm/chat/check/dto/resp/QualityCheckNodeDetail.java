/*
 * Pairs a department's numeric id with its display name in responses.
 */
package com.syrizo.scrm.chat.check.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 敏感词组可见的部门：部门id和名称
 */
@Data
public class QualityCheckNodeDetail implements Serializable {
    private Long id;
    private String name;
}
