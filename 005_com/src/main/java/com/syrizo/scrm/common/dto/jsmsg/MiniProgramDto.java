/*
 * Content of a mini program message: its app id, title, cover image and page path.
 */
package com.syrizo.scrm.common.dto.jsmsg;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 小程序消息内容
 */
@Data
public class MiniProgramDto {
    private String appid;
    private String title;
    private String imgUrl;
    private String page;

    /**
     * Appid and page are required, while title and imgUrl are not; the first blank required field
     * throws IllegalArgumentException.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(appid), "appid can not be null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(page), "page can not be null or empty");
    }
}
