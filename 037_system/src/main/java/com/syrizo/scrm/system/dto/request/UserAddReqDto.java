/*
 * Carries one new user, whether typed in or read from an Excel row. validateParams rejects a blank
 * name, an invalid mobile or a missing department. convertToNetSchoolUserAddReqDto copies the
 * mobile, the name and the school ids into a net-school add request. Email, identifier and
 * directLeader are not checked.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.utils.MobileUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 新增用户(也是 excel 导入的一行)
 */
@Data
public class UserAddReqDto {

    private String name;

    private String mobile;

    private String email;

    /**
     * 所属部门id
     */
    private Long nodeId;

    /**
     * 用户唯一标识, 为空时用手机号
     */
    private String identifier;

    /**
     * 直接领导(企微成员编号)
     */
    private String directLeader;

    /**
     * 网校校区id
     */
    private List<Integer> netSchoolOrgIds;

    /**
     * Each check throws IllegalArgumentException with its message, and the first failure stops the
     * rest, so a blank name is reported before a bad mobile.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "用户名称不能为空");
        Preconditions.checkArgument(MobileUtils.isPhone(mobile), "手机号不合法");
        Preconditions.checkArgument(Objects.nonNull(nodeId), "部门不能为空");
    }

    public NetSchoolUserAddReqDto convertToNetSchoolUserAddReqDto(Integer operatorNetSchoolUserId) {
        NetSchoolUserAddReqDto reqDto = new NetSchoolUserAddReqDto();
        reqDto.setUserId(operatorNetSchoolUserId);
        reqDto.setMobile(mobile);
        reqDto.setNickname(name);
        if (CollectionUtils.isNotEmpty(netSchoolOrgIds)) {
            // School ids are joined with commas, so [3, 7] becomes "3,7". A null or empty list
            // leaves orgs unset.
            reqDto.setOrgs(netSchoolOrgIds.stream().map(Object::toString).collect(Collectors.joining(",")));
        }
        return reqDto;
    }
}
