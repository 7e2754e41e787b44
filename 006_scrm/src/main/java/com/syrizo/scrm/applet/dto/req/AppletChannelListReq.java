/*
 * Holds the filters for listing the channel data of one material and validates them. toQuery then
 * copies them into a ChannelStaticQuery scoped to a business id, with the scan flag set to one.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.applet.dto.ChannelStaticQuery;

import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang.math.NumberUtils;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class AppletChannelListReq {
    private String materialId;

    private List<String> channelIdList;

    private Date startTime;

    private Date endTime;

    private PageDto pageDto;

    /**
     * Defaults to true, so the paging fields are required unless a caller sets this to false.
     */
    private boolean isPage = true;

    public void validate() {
        Preconditions.checkArgument(materialId != null,"资料Id不能为空");
        if(isPage) {
            Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
            // The pageDto null check must come first, because this and the next check dereference
            // it.
            Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
            Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
        }
    }

    public ChannelStaticQuery toQuery(Long bizId){
        ChannelStaticQuery query =  new ChannelStaticQuery();
        query.setBizId(bizId);
        query.setMaterialId(materialId);
        query.setChannelIdList(channelIdList);
        query.setStartTime(startTime);
        query.setEndTime(endTime);
        query.setPageDto(pageDto);
        // Every query built here carries isScan 1; the channel list and dates pass through even
        // when null.
        query.setIsScan(NumberUtils.INTEGER_ONE);
        return query;
    }
}
