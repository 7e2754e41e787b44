/*
 * Paged sidebar search for applet materials by title. validateListParams requires a page object
 * with a size and a page number.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class AppletMaterialSidebarReq {

    private String title;


    private PageDto pageDto;


    public void validateListParams() {
        // Checked first, so a missing page object fails with this message.
        Preconditions.checkArgument(pageDto != null,"分页参数不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
    }
}
