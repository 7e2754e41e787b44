/*
 * MyBatis mapper for applet_info. The tk.mybatis Mapper base supplies generic CRUD, and each
 * declared method is bound to a statement by its name, with @Param names becoming the
 * placeholders. Lookups go by appId, userName, corpId or bizId, with auth status, verify type and
 * business type narrowing the match.
 */
package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.entity.AppletInfo;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Extending tk.mybatis Mapper<AppletInfo> brings select, insert, update and delete by entity or
 * primary key without declaring them here.
 */
public interface AppletInfoMapper extends Mapper<AppletInfo> {
    /**
     * Single-object return: MyBatis yields null when no row matches and throws
     * TooManyResultsException if more than one row does.
     */
    AppletInfo getByAppId(@Param("appId") String appId);

    /**
     * List return: no match gives an empty list rather than null, as with any MyBatis list select.
     */
    List<AppletInfo> queryAppletInfoListByAppIds(@Param("appIds") Collection<String> appIds);

    /** 商户下该授权状态、该认证类型的最新(最后更新)小程序 */
    AppletInfo selectNewestAppletByBizIdAndStatus(@Param("bizId") Long bizId, @Param("authStatus") Integer authStatus,
            @Param("verifyType") Integer verifyType);

    /** 已授权小商店的appId */
    List<String> queryAllAuthShopAppId();

    /** 企业下该用途的小程序 */
    AppletInfo getByCorpId(@Param("corpId") String corpId, @Param("businessType") Integer businessType);

    /** 商户下该用途的小程序 */
    AppletInfo getByBizIdAndBusinessType(@Param("bizId") Long bizId, @Param("businessType") Integer businessType);

    /**
     * Returns only the appId, or null when no row matches.
     */
    String queryAppIdByUserName(@Param("userName") String userName);

    AppletInfo queryByAppId(@Param("appId") String appId);

    /** 商户下该授权状态、该认证类型的一个小程序的 appId */
    String selectOneAppIdByBizIdAndStatus(@Param("bizId") Long bizId, @Param("authStatus") Integer authStatus,
                                          @Param("verifyType") Integer verifyType);
}
