/*
 * A member's daily cap on adding friends, with the member's display name and avatar.
 */
package com.syrizo.scrm.regionplan.dto;

import com.google.common.base.Preconditions;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 成员每天加好友上限
 */
@Data
public class WeworkUserLimitDto {

    /**
     * 成员编号（wework_user.num）
     */
    private String id;

    private String nickname;

    private String avatar;

    /**
     * 每天加好友上限
     */
    private Integer limitNum;

    /**
     * id must be non-empty and limitNum at least 0, so 0 is accepted while a null or negative
     * value is rejected.
     */
    public void checkParams() {
        Preconditions.checkArgument(StringUtils.isNotEmpty(id), "成员不能为空");
        Preconditions.checkArgument(limitNum != null && limitNum >= 0, "成员加好友上限参数不对");
    }
}
