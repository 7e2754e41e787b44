package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.entity.AppletInfo;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletInfoMapper extends Mapper<AppletInfo> {
    AppletInfo getByAppId(@Param("appId") String appId);

    List<AppletInfo> queryAppletInfoListByAppIds(@Param("appIds") Collection<String> appIds);
}
