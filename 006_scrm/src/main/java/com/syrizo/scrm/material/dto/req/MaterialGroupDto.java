/*
 * Named, sorted group of a material, with its files held as GroupFileDto entries.
 */
package com.syrizo.scrm.material.dto.req;

import java.util.List;

import lombok.Data;

/**
 * 资料的分组（无分组时只有一个分组，放全部文件）
 */
@Data
public class MaterialGroupDto {
    private Long id;
    private String groupName;
    private Integer sort;
    private List<GroupFileDto> groupFiles;
}
