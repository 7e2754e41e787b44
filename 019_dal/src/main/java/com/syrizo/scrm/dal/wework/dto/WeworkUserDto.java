/*
 * A serializable member summary whose id is the member number, with nickname, avatar and an
 * optional weight for weighted assignment.
 */
package com.syrizo.scrm.dal.wework.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 成员：编号（id）、名字、头像，计划分组里带分配权重
 */
@Data
public class WeworkUserDto implements Serializable {
    /**
     * Fixed at 1, so serialized copies stay readable after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    /** 成员编号（wework_user.num） */
    private String id;

    /**
     * Nickname and avatar are for display; weight stays null outside weighted grouping.
     */
    private String nickname;

    private String avatar;

    /** 权重分配时的权重 */
    private Integer weight;
}
