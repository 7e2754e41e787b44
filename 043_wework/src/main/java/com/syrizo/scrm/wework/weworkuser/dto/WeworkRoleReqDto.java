/*
 * Role assignment request for one or more members. validateParams requires a non-empty member list
 * and a role code that WeworkRoleTypeEnum.get resolves. The person-in-charge role must also list
 * the members it manages.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.WeworkRoleTypeEnum;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 企微角色请求
 *
 */
@Data
public class WeworkRoleReqDto {

    /**
     * 企微成员列表的唯一标识
     */
    private List<String> weworkUserNums;

    /**
     * 企微角色
     */
    private Integer weworkRoleType;

    /**
     * 受管理的成员唯一标识集合
     */
    private List<String> manageWeworkUserNums;

    public void validateParams() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserNums), "企微成员唯一标识不能为空");
        Preconditions.checkArgument(Objects.nonNull(weworkRoleType), "企微角色不能为空");
        // A code that does not resolve gives a null result, and the next check rejects it.
        WeworkRoleTypeEnum weworkRole =  WeworkRoleTypeEnum.get(weworkRoleType);
        Preconditions.checkArgument(Objects.nonNull(weworkRole), "企微角色值不合法");

        // Only the person-in-charge role needs a managed-member list. For other roles,
        // manageWeworkUserNums is not checked.
        if (WeworkRoleTypeEnum.PERSON_IN_CHARGE.getValue() == weworkRoleType.intValue()) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(manageWeworkUserNums), "管理的成员唯一标识集合不能为空");
        }
    }
}
