/*
 * A node of a region tree; children holds the regions nested below this one.
 */
package com.syrizo.scrm.common.dto;

import java.util.List;

import lombok.Data;

/**
 * 地区树的一个节点
 */
@Data
public class AreaDto {

    private String label;

    /** 地区编码 */
    private String value;

    private String level;

    private List<AreaDto> children;
}
