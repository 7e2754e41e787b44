/*
 * Resolves official accounts by appId, by original id or by merchant. Latest-by-merchant queries
 * pick a single account when a merchant has authorized several.
 */
package com.syrizo.scrm.dal.official.base.mapper;

import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OfficialAccountMapper extends Mapper<OfficialAccount> {
    /**
     * Single-object return: null when no account matches, and MyBatis throws if more than one
     * does.
     */
    OfficialAccount getByAppId(@Param("appId") String appId);

    /** 公众号的原始ID(userName)对应的公众号 */
    OfficialAccount getByUserName(@Param("userName") String userName);

    List<OfficialAccount> getByAppIds(@Param("appIds") Collection<String> appIds);

    /** 商户最新授权(最后更新)的公众号 */
    OfficialAccount queryLatestByBizId(@Param("bizId") Long bizId);

    /**
     * Returns only the appId of the account that queryLatestByBizId would pick.
     */
    String queryLatestAppIdByBizId(@Param("bizId") Long bizId);

    /** 每个商户最新授权的公众号的 bizId、appId */
    List<OfficialAccount> queryAllBizLatestAppId();
}
