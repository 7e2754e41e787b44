/*
 * A Long id and name, such as a department, with an optional weight used when distributing by
 * weight.
 */
package com.syrizo.scrm.common.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Long id 与名称（如部门），带分配权重
 */
@Data
public class LongIdAndNameDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    /** 权重分配时的权重 */
    private Integer weight;
}
