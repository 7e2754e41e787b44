/*
 * Request for creating a net-school user. validateParams checks the operator and the mobile.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 网校新建用户
 */
@Data
public class NetSchoolUserAddReqDto {

    /**
     * 操作人的网校用户id
     */
    private Integer userId;

    private String mobile;

    private String nickname;

    /**
     * 逗号分隔的网校校区id
     */
    private String orgs;

    private Long bizId;

    /**
     * 本系统的用户id
     */
    private Long scrmUserId;

    /**
     * nickname, orgs, bizId and scrmUserId are not checked and may be null.
     */
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(userId), "操作人不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "手机号不能为空");
    }
}
