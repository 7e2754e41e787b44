/*
 * Category node whose children are CategoryChildResp entries, forming a two-level tree.
 */
package com.syrizo.scrm.applet.dto.resp;

import java.util.List;

import lombok.Data;

@Data
public class CategoryResp {
    private String categoryId;
    private String categoryName;
    private List<CategoryChildResp> children;
    private Integer level;
}
