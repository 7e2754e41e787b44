/*
 * Second-level category carrying its parent id in pCategoryId and a level.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class CategoryChildResp {
    private String categoryId;
    private String categoryName;
    private Integer level;
    private String pCategoryId;
}
