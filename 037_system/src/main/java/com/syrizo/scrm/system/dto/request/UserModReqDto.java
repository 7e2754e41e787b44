/*
 * Serves two operations on an existing user, and each needs the id. Full edits are checked by
 * validateModeParams, and enable or disable by validateEnableOrDisableParams.
 * convertToNetSchoolUserModReqDto maps an edit onto a net-school request. The caller supplies the
 * net-school ids of the edited user and of the operator.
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
 * 修改用户, 或启用/禁用用户
 */
@Data
public class UserModReqDto {

    private Long id;

    private String name;

    private String mobile;

    private String email;

    /**
     * 所属部门id
     */
    private Long nodeId;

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
     * 1-启用 0-禁用
     */
    private Integer enable;

    /**
     * Runs the same checks as adding a user, plus the id. enable is not checked here, so it may be
     * null on an edit.
     */
    public void validateModeParams() {
        Preconditions.checkArgument(Objects.nonNull(id), "用户id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "用户名称不能为空");
        Preconditions.checkArgument(MobileUtils.isPhone(mobile), "手机号不合法");
        Preconditions.checkArgument(Objects.nonNull(nodeId), "部门不能为空");
    }

    /**
     * Only id and enable matter here, and name, mobile and department may be absent. The && stops
     * before unboxing when enable is null, and enable=2 fails the 0-or-1 test.
     */
    public void validateEnableOrDisableParams() {
        Preconditions.checkArgument(Objects.nonNull(id), "用户id不能为空");
        Preconditions.checkArgument(Objects.nonNull(enable) && (enable == 0 || enable == 1), "启用状态只能是0和1");
    }

    public NetSchoolUserModReqDto convertToNetSchoolUserModReqDto(Integer netSchoolUserId, Integer operatorNetSchoolUserId) {
        NetSchoolUserModReqDto reqDto = new NetSchoolUserModReqDto();
        reqDto.setId(netSchoolUserId);
        reqDto.setUserId(operatorNetSchoolUserId);
        reqDto.setMobile(mobile);
        reqDto.setNickname(name);
        // Joins the ids the same way as on add: [3, 7] gives "3,7", and a null or empty list
        // leaves orgs unset.
        if (CollectionUtils.isNotEmpty(netSchoolOrgIds)) {
            reqDto.setOrgs(netSchoolOrgIds.stream().map(Object::toString).collect(Collectors.joining(",")));
        }
        return reqDto;
    }
}
