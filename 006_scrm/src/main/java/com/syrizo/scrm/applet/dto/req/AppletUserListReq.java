/*
 * Validates a user-list request for one material and turns it into an AppletStaticQuery.
 * validate() requires the material id and, when paging is on, a full page object. toQuery(bizId)
 * adds the caller's biz id.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.applet.dto.AppletStaticQuery;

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
public class AppletUserListReq {
    private String materialId;

    private Date startTime;

    private Date endTime;

    private PageDto pageDto;

    /**
     * Defaults to true; with Lombok the accessors are isPage() and setPage(), and false skips the
     * page checks.
     */
    private boolean isPage = true;

    public void validate() {
        Preconditions.checkArgument(materialId != null, "资料Id不能为空");
        if (isPage) {
            // The null check on pageDto must come before its size and page number are read.
            Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
            Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
            Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
        }
    }

    public AppletStaticQuery toQuery(Long bizId) {
        AppletStaticQuery query = new AppletStaticQuery();
        query.setBizId(bizId);
        query.setMaterialId(materialId);
        query.setStartTime(startTime);
        query.setEndTime(endTime);
        // A pageDto sent with paging off is discarded in favour of null.
        query.setPageDto(isPage ? pageDto : null);
        // The scan flag is fixed at 1 for each query built here.
        query.setIsScan(NumberUtils.INTEGER_ONE);
        return query;
    }
}
