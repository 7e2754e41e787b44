/*
 * Holds the settings needed to open an app connection, with Lombok-generated accessors: appId,
 * url, fkId and fkKey are required, while fkSecret is optional and is never checked.
 */
package com.syrizo.scrm.app.center.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AppOpenBaseReqDto {

    /**
     * appId，必填
     */
    private String appId;

    /**
     * 域名，必填
     */
    private String url;

    /**
     * ID，必填
     */
    private String fkId;

    /**
     * key，必填
     */
    private String fkKey;

    /**
     * secret，非必填
     */
    private String fkSecret;

    /**
     * The checks run in field order and throw IllegalArgumentException, so only the message of the
     * first blank field is reported.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(url), "链接不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(fkId), "ID不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(fkKey), "Key不能为空");
    }


}
