/*
 * Tag attached to a material, held as an id and a name.
 */
package com.syrizo.scrm.material.dto;

import lombok.Data;

/**
 * 资料的标签
 */
@Data
public class TagDto {
    private String tagId;
    private String tagName;
}
