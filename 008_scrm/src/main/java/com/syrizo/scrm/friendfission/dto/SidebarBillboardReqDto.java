/*
 * Carries a sidebar billboard request made of an activity code, a friend id and a chosen
 * background picture id, which callers check with validateParams before use.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class SidebarBillboardReqDto {

    /**
     * 活动唯一编码
     */
    private String id;

    /**
     * 好友id
     */
    private String contactId;

    /**
     * 选择的背景图id
     */
    private Long bgPicId;

    /**
     * Checks the fields in order and stops at the first failure with IllegalArgumentException;
     * blank strings fail, while bgPicId only has to be non-null.
     */
    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "活动唯一编码不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(contactId), "好友id不能为空");
        Preconditions.checkArgument(Objects.nonNull(bgPicId), "选择的背景图不能为空");
    }

}
