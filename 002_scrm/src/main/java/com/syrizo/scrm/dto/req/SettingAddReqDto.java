/*
 * Request bean for adding a setting, whose validate() rejects blank or overlong fields before the
 * values are used.
 */
package com.syrizo.scrm.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class SettingAddReqDto {

    private String dominSite;

    private String bjyId;

    private String bjyKey;

    /**
     * Checks run in field order and stop at the first failure by throwing
     * IllegalArgumentException; each blank check comes before its length check so length() is
     * never called on null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(dominSite), "专属域名不能为空");
        Preconditions.checkArgument(dominSite.length() < 200, "专属域名设置错误");
        Preconditions.checkArgument(StringUtils.isNotBlank(bjyId), "Partner_ID不能为空");
        Preconditions.checkArgument(bjyId.length() < 300, "Partner_ID设置错误");
        Preconditions.checkArgument(StringUtils.isNotBlank(bjyKey), "Partner_Key不能为空");
        Preconditions.checkArgument(bjyKey.length() < 300, "Partner_Key设置错误");
    }
}
