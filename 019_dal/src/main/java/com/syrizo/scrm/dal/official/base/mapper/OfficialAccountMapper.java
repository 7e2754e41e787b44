package com.syrizo.scrm.dal.official.base.mapper;

import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OfficialAccountMapper extends Mapper<OfficialAccount> {
    OfficialAccount getByAppId(@Param("appId") String appId);

    List<OfficialAccount> getByAppIds(@Param("appIds") Collection<String> appIds);
}
