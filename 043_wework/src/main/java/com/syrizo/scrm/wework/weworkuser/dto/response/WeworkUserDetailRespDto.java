/*
 * Member detail response: profile and contact fields, status flags and departments.
 */
package com.syrizo.scrm.wework.weworkuser.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 成员详情
 */
@Data
public class WeworkUserDetailRespDto {

    private String nickname;

    private String alias;

    private String address;

    private String avatar;

    private String thumbAvatar;

    private String mobile;

    private String email;

    private String telephone;

    private String position;

    private String externalPosition;

    /**
     * isDimission, gender and isLeaderInDept are Integer codes, so each stays null when the source
     * omits it.
     */
    private Integer isDimission;

    private Integer gender;

    private String externalCorpName;

    /** 是否为所在部门的负责人 */
    private Integer isLeaderInDept;

    /** 所在部门，主部门在前 */
    private List<DeptNameDto> depts;
}
