/*
 * Describes one group chat member: profile, role, join scene and time, and corp fields. Identity
 * rests on weworkId alone, and validate gives the member a fresh uuid before it checks that id.
 */
package com.syrizo.scrm.vip.dto;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class GroupMemberInfo {

    private String avatar;
    /**
     * 昵称
     */
    private String nickname;

    /**
     * 微信号
     */
    private String weworkId;

    /**
     * 企业微信别名
     */
    private String alias;

    private String province;

    private String city;

    /**
     * 0未知，1男，2女
     */
    private Integer sex;

    private String uuid;

    /**
     * 企业微信外部联系人备注
     */
    private String memberRemark;

    /**
     * 群成员角色，0未知，1普通成员，2群管理员，3群主
     */
    private Integer role;

    /**
     * 群成员入群方式 0未知，1邀请，2扫群二维码，3搜索该群
     */
    private Integer joinScene;

    /**
     * 入群时间
     */
    private Long joinTime;

    /**
     * 名称
     */
    private String name;
    
    private String operatorRemoteId;

    private String corpName;

    /**
     * Two members are equal when their weworkId values match, even if every other field differs,
     * so hash-based sets keep one entry per id. Two null ids also count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupMemberInfo)) return false;
        GroupMemberInfo that = (GroupMemberInfo) o;
        return Objects.equals(weworkId, that.weworkId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(weworkId);
    }

    /**
     * Sets the uuid before the check, so a call that fails on a blank weworkId still leaves a new
     * uuid on the object. Each call replaces the uuid with 32 hex characters: the 36-character
     * UUID text minus its four hyphens.
     */
    public void validate() {
        this.uuid  = UUID.randomUUID().toString().replace("-","");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkId), "wechatId not null");
    }
    /**
     * 企业id
     */
    private String corpId;
}
