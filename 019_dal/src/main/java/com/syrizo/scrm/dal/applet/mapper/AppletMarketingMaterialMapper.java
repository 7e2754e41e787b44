package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletMarketingMaterialMapper extends Mapper<AppletMarketingMaterial> {
    AppletMarketingMaterial selectByNum(@Param("num") String num);
}
