/*
 * Checks a staff-statistics request for one material and copies it into a StaffStaticQuery.
 * validate() enforces the material id and, when paging is on, a complete page object.
 * toQuery(bizId) takes the biz id from the caller, not from the request.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.applet.dto.StaffStaticQuery;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang.math.NumberUtils;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class AppletStaffListReq {
    private String materialId;

    /**
     * 部门，含下级部门
     */
    private String deptId;

    private Date startTime;

    private Date endTime;

    private PageDto pageDto;

    /**
     * True by default. Lombok names the accessors isPage() and setPage(), and only an explicit
     * false skips the page checks.
     */
    private boolean isPage = true;

    public void validate() {
        Preconditions.checkArgument(materialId != null, "资料Id不能为空");
        if (isPage) {
            // pageDto is null-checked first because the next two lines read from it.
            Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
            Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
            Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
        }
    }

    public StaffStaticQuery toQuery(Long bizId) {
        StaffStaticQuery query = new StaffStaticQuery();
        query.setBizId(bizId);
        query.setMaterialId(materialId);
        query.setStartTime(startTime);
        query.setEndTime(endTime);
        // With paging off, any pageDto the client sent is dropped and null is passed on.
        query.setPageDto(isPage ? pageDto : null);
        // Every query built here gets scan flag 1, whatever the request held.
        query.setIsScan(NumberUtils.INTEGER_ONE);
        return query;
    }
}
