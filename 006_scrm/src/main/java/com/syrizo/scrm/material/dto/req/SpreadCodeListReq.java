/*
 * Paged query of a material's spread codes within one channel. validateParams runs the inherited
 * material id check first, then the channel and paging checks.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = false)
public class SpreadCodeListReq extends MaterialBaseReq{
    private String channelId;

    private PageDto pageDto;

    @Override
    public void validateParams() {
        super.validateParams();
        Preconditions.checkArgument(StringUtils.isNotBlank(channelId), "渠道id不能为空");
        // Must stay before the page number and size checks. Those call getters on pageDto and
        // would otherwise throw NullPointerException instead of this message.
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
    }
}
