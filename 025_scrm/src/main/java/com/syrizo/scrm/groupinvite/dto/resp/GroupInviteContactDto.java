package com.syrizo.scrm.groupinvite.dto.resp;

import lombok.Data;

/**
 * 邀请进群筛选出的一个客户
 */
@Data
public class GroupInviteContactDto {
    /**
     * 客户id
     */
    private String id;

    /**
     * 客户名称
     */
    private String name;

    /**
     * 客户头像
     */
    private String avatar;

    /**
     * 客户企业名称
     */
    private String corpName;
}
