/*
 * Serializable member record, the element type of OrgUserDto.members.
 */
package com.syrizo.scrm.common.service.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 成员的编号、名称和头像
 */
@Data
public class WeworkUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String weworkUserNum;

    private String name;

    private String avatar;
}
