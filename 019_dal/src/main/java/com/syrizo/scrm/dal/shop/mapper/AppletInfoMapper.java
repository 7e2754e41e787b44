package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.entity.AppletInfo;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletInfoMapper extends Mapper<AppletInfo> {
    AppletInfo getByAppId(@Param("appId") String appId);

    List<AppletInfo> queryAppletInfoListByAppIds(@Param("appIds") Collection<String> appIds);

    /** 商户下该授权状态、该认证类型的最新(最后更新)小程序 */
    AppletInfo selectNewestAppletByBizIdAndStatus(@Param("bizId") Long bizId, @Param("authStatus") Integer authStatus,
            @Param("verifyType") Integer verifyType);
}
