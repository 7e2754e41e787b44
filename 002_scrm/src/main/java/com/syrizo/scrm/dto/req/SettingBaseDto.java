/*
 * Setting bean that can be built from a MeetingSetting entity, checked with validate(), and paired
 * with a static domain-format test. Unlike the add request, validate() here also requires a
 * non-blank id.
 */
package com.syrizo.scrm.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class SettingBaseDto {

    private String id;

    private String dominSite;

    private String bjyId;

    private String bjyKey;

    /**
     * Each failed check throws IllegalArgumentException; blank checks guard the length() calls
     * against null, and the limits are exclusive, so a 200-character domain fails.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(dominSite), "个性域名不能为空");
        Preconditions.checkArgument(dominSite.length() < 200, "个性域名设置错误");
        Preconditions.checkArgument(StringUtils.isNotBlank(bjyId), "会有ID不能为空");
        Preconditions.checkArgument(bjyId.length() < 300, "会有ID设置错误");
        Preconditions.checkArgument(StringUtils.isNotBlank(bjyKey), "会有Key不能为空");
        Preconditions.checkArgument(bjyKey.length() < 300, "会有Key设置错误");
    }

    public static SettingBaseDto from(MeetingSetting setting) {
        SettingBaseDto baseDto = new SettingBaseDto();
        // The entity's num becomes the DTO id.
        baseDto.setId(setting.getNum());
        baseDto.setDominSite(setting.getDominSite());
        baseDto.setBjyId(setting.getBjyId());
        baseDto.setBjyKey(setting.getBjyKey());
        return baseDto;
    }

    // Letters, digits, hyphens and CJK characters only; may not start or end with a hyphen.
    public static boolean isDomin(String str) {
        // The two leading lookaheads enforce the hyphen rule before the character class is
        // matched, and the pattern is compiled anew on each call.
        String reg = "^(?!-)(?!.*?-$)[-a-zA-Z0-9\\u4e00-\\u9fa5]*$";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(str);
        return m.matches();
    }

}
