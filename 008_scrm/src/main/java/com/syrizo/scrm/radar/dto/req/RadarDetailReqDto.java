/*
 * Query for one radar's customer list or share list, filtered by share time, sharer and customer
 * nickname, with paging; radarId is inherited.
 */
package com.syrizo.scrm.radar.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

import java.util.Date;

/**
 * 指定雷达的客户列表、分享列表查询
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RadarDetailReqDto extends RadarBaseReqDto {

    private Date shareStartTime;

    private Date shareEndTime;

    /** 分享人成员编号 */
    private String shareUserNum;

    /** 客户昵称，模糊匹配 */
    private String customerNickName;

    private PageDto pageDto;

    /**
     * Only radarId is required, and every filter may be null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(getRadarId()), "雷达id不能为空");
    }
}
