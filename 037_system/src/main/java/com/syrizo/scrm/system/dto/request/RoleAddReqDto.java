/*
 * Holds the input for adding a role and turns it into either a request for the net school side or
 * a new Role entity for storage. Call validate before either conversion: it checks that the name
 * is 1 to 128 characters, that the remark is at most 200 and that any org type is known.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.OrgTypeEnum;
import com.syrizo.scrm.common.enums.SystemEnum;
import com.syrizo.scrm.dal.permission.entity.Role;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class RoleAddReqDto implements Serializable {

    private static final long serialVersionUID = 6836999830753159852L;

    private String name;

    private String remark;

    private List<String> menuCodes;

    /**
     * 角色对应的组织架构
     * @see OrgTypeEnum
     */
    private Integer orgType;

    /**
     * Only the name, a non-blank remark and the given user id are carried over; menuCodes and
     * orgType are not.
     */
    public NetSchoolRoleAddReqDto convertToNetSchoolRoleAddReq(Integer netSchoolUserId) {
        NetSchoolRoleAddReqDto reqDto = new NetSchoolRoleAddReqDto();
        reqDto.setRoleName(this.name);
        if (StringUtils.isNotBlank(this.remark)) {
            reqDto.setDescription(this.remark);
        }
        reqDto.setUserId(netSchoolUserId);
        return reqDto;
    }

    /**
     * Builds a non-deleted, non-system role without menu codes; create and update times come from
     * two separate Date calls, so they may differ by a millisecond.
     */
    public Role to() {
        Role role = new Role();
        role.setName(this.name);
        role.setRemark(this.remark);
        role.setIsSystem(SystemEnum.NOT_SYSTEM.getStatus());
        role.setCreateTime(new Date());
        role.setUpdateTime(new Date());
        role.setOrgType(this.orgType);
        role.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return role;
    }

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotEmpty(name), "角色名称不能为空");
        Preconditions.checkArgument((this.name.length() >= 1 && this.name.length() <= 128), "角色名称长度不合法");
        Preconditions.checkArgument(StringUtils.isEmpty(this.remark) || this.remark.length() <= 200, "角色描述超过最长限制");

        // orgType is optional, but a value is accepted only when OrgTypeEnum.get finds a match for
        // it.
        if (Objects.nonNull(orgType)) {
            Preconditions.checkArgument(Objects.nonNull(OrgTypeEnum.get(this.orgType)), "角色对应的组织类型不合法");
        }
    }
}
