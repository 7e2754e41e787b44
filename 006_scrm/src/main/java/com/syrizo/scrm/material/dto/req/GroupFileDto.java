/*
 * File inside a material group: id, file name, URL and sort order.
 */
package com.syrizo.scrm.material.dto.req;

import lombok.Data;

/**
 * 分组下的文件
 */
@Data
public class GroupFileDto {
    private Long id;
    private String fileName;
    private String fileUrl;
    private Integer sort;
}
