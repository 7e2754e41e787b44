/*
 * Flat row for a member list, joining the member's profile with authorization, licence, role,
 * friend-adding error and department data.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.scrm.common.enums.EnumDto;

import java.util.List;

import lombok.Data;

/**
 * 成员列表的一行
 */
@Data
public class WeworkUserListDto {

    /** 成员编号 */
    private String weworkUserId;

    private String weworkUserName;

    private String avatar;

    private String email;

    private String mobile;

    private Integer sex;

    private String position;

    private Integer isAgentAuth;

    private Integer isSuiteAuth;

    private Integer isDeleted;

    private Long regionInfoId;

    /** 激活状态 */
    private EnumDto statusDto;

    /** 加好友配置的错误 */
    private Integer errorCode;

    /**
     * Paired with errorCode for the friend-adding configuration error.
     */
    private String errorMsg;

    private Integer licenseStatus;

    private String licenseStatusStr;

    /** 是否有 vcode */
    private Integer isVcode;

    private Integer weworkRoleType;

    private String weworkRoleTypeDesc;

    /** 群发时是否可勾选 */
    private Integer groupSendIsCanSelected;

    private String orgName;

    private Long orgId;

    /** 所在的每个部门从本部门到根部门的路径 */
    private List<List<IdAndNameDto>> nodes;

    /** VIP 在线状态 */
    private Integer status;

    /**
     * A primitive boolean, so it defaults to false, and Lombok names its getter isVipUser rather
     * than getVipUser.
     */
    private boolean vipUser;
}
