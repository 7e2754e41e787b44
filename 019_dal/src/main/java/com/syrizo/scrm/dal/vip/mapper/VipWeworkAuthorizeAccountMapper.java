/*
 * MyBatis mapper for VIP accounts: look up one member's account, set the online flag, and list the
 * business's or corp's available VIP members. The @Param names are those the mapped SQL uses.
 */
package com.syrizo.scrm.dal.vip.mapper;

import com.syrizo.scrm.dal.vip.entity.VipWeworkAuthorizeAccount;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface VipWeworkAuthorizeAccountMapper extends Mapper<VipWeworkAuthorizeAccount> {
    /**
     * Single-object return: null when absent, and MyBatis throws if more than one row matches.
     */
    VipWeworkAuthorizeAccount queryOpenVipUser(@Param("bizId") Long bizId, @Param("weworkUserNum") String weworkUserNum);
    /**
     * Targets the account by num rather than by id.
     */
    int updateOnline(@Param("num") String num, @Param("online") Integer online);
    /** 商户的 VIP 成员编号 */
    List<String> queryBizVipUserStatus(@Param("bizId") Long bizId);

    /**
     * Returns an int rather than a boolean, so callers decide how to read the number.
     */
    int isAvailable(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum);
    /** 企业授权了增强版账号的未删除成员 */
    java.util.List<String> queryAvailableUserIds(@org.apache.ibatis.annotations.Param("corpId") String corpId);
}
