/*
 * Converts device-reported member details into alias records. build creates a fresh record for a
 * WeWork account. fromMemberInfo overwrites alias, nickname and avatar on an existing record and
 * reports whether anything changed.
 */
package com.syrizo.scrm.vip.dto;

import com.syrizo.scrm.dal.vip.entity.VipWeworkAliasInfo;

import java.util.Objects;

/**
 * 设备上报的成员信息与别名记录的转换
 */
public final class ReportCommonDto {
    private ReportCommonDto() {
    }

    /** 由上报的成员信息生成新的别名记录 */
    public static VipWeworkAliasInfo build(GroupMemberInfo memberInfo, String weworkId) {
        VipWeworkAliasInfo aliasInfo = new VipWeworkAliasInfo();
        aliasInfo.setWeworkId(weworkId);
        aliasInfo.setAlias(memberInfo.getAlias());
        aliasInfo.setNickname(memberInfo.getNickname());
        aliasInfo.setAvatar(memberInfo.getAvatar());
        return aliasInfo;
    }

    /** 用上报的成员信息更新已有记录，有变化时返回true */
    public static boolean fromMemberInfo(VipWeworkAliasInfo aliasInfo, GroupMemberInfo memberInfo) {
        // Objects.equals treats two nulls as equal, so a null reported value against a null stored
        // value counts as unchanged; if any one of the three differs, all three are overwritten.
        if (Objects.equals(memberInfo.getAlias(), aliasInfo.getAlias())
                && Objects.equals(memberInfo.getNickname(), aliasInfo.getNickname())
                && Objects.equals(memberInfo.getAvatar(), aliasInfo.getAvatar())) {
            return false;
        }
        aliasInfo.setAlias(memberInfo.getAlias());
        aliasInfo.setNickname(memberInfo.getNickname());
        aliasInfo.setAvatar(memberInfo.getAvatar());
        return true;
    }
}
