/*
 * Request for a paged list of applet materials. validateParams must run before buildQuery, because
 * buildQuery reads pageDto without a null check. buildQuery copies the optional filters as given,
 * adds the caller's bizId and manager user ids, and turns the page into an offset through
 * PageDto.getOffset.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.applet.dto.AppletMaterialQuery;

import java.util.Set;

import lombok.Data;

@Data
public class AppletMaterialListReq {


    private String title;

    private Set<String> areaCodes;

    private Integer status;

    private PageDto pageDto;


    /**
     * Only the paging fields are required; title, areaCodes and status may be null.
     */
    public void validateParams() {
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
    }

    public AppletMaterialQuery buildQuery(final Long bizId, final Set<Long> userIds) {
        AppletMaterialQuery appletMaterialQuery = new AppletMaterialQuery();
        appletMaterialQuery.setBizId(bizId);
        appletMaterialQuery.setTitle(title);
        appletMaterialQuery.setAreaCodes(areaCodes);
        // userIds limits the query to materials managed by those users.
        appletMaterialQuery.setManageUserIds(userIds);
        appletMaterialQuery.setStatus(status);
        appletMaterialQuery.setOffset(pageDto.getOffset());
        appletMaterialQuery.setPageSize(pageDto.getPageSize());
        return appletMaterialQuery;
    }
}
