/*
 * Content of a news-link message: its title, description, cover image and link.
 */
package com.syrizo.scrm.common.dto.jsmsg;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 图文链接消息内容
 */
@Data
public class JsNewsDto {
    private String title;
    private String desc;
    private String imgUrl;
    private String link;

    /**
     * Title and link are required, while desc and imgUrl may be blank; the first failing check
     * throws IllegalArgumentException.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(title), "title can not be null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(link), "link can not be null or empty");
    }
}
