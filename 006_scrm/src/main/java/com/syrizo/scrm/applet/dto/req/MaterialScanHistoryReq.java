/*
 * Holds one user's identity and paging for a scan history query; validateParams rejects a blank
 * appId or openId and missing page data before the request is used.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class MaterialScanHistoryReq {

    /**
     * 公众号ID
     */
    private String appId;

    /**
     * 小程序openid
     */
    private String openId;

    /**
     * 分页参数
     */
    private PageDto pageDto;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(openId), "openId不能为空");
        // Kept ahead of the page field checks, which would otherwise throw a NullPointerException
        // on a null pageDto.
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
    }
}
